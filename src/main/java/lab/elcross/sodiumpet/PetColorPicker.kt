/*
 * Shows a modal dialog anchored to the bottom of the screen for choosing a colour, and hands the
 * result back as the string formatCssColor produces. One mutable colour inside show holds the
 * choice: the four sliders, the hex field and the preset swatches each write to it, and refresh
 * pushes it back out to the preview, hex field and, unless they wrote it, the sliders. A syncing
 * flag, set while refresh runs, keeps those updates from re-entering the listeners. Every view is
 * built in code, and refresh runs only after all four slider variables are assigned. Only the save
 * button calls onPick.
 */
package lab.elcross.sodiumpet

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.roundToInt

/**
 * A colour picker dialog that yields a CSS colour string. It offers three
 * ways to choose:
 *
 *  - a hue / saturation / value / alpha sequence of sliders;
 *  - a direct hex entry field, with a live preview;
 *  - a row of presets.
 */
internal object PetColorPicker {

    /**
     * Builds the whole dialog, shows it and returns at once. The choice arrives later through
     * onPick, and only if save is tapped.
     */
    fun show(
        activity: Activity,
        title: String,
        initial: String?,
        onPick: (String) -> Unit,
    ) {
        // Converts dp to pixels and rounds. For example, 16 dp at density 2.75 gives 44 px.
        fun Activity.dp(value: Int): Int = (resources.displayMetrics.density * value).roundToInt()

        fun Activity.shape(color: Int, radius: Int): GradientDrawable = GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
        }

        // Rounded fill with a ripple tinted from the surface text colour.
        fun feedback(colors: PetColors, activity: Activity, fill: Int): RippleDrawable = RippleDrawable(
            ColorStateList.valueOf(ColorUtils.setAlphaComponent(colors.onSurface, 36)),
            activity.shape(fill, 12),
            activity.shape(Color.WHITE, 12),
        )

        // The theme colours are resolved once here and captured by every view and drawable below.
        val ui = PetUiTheme.resolve(activity)
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Dialog.window is nullable in Kotlin; the dialog is expected to have a window once it is
        // constructed.
        val window = requireNotNull(dialog.window)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setDimAmount(0.44f)
        // Draws edge to edge so the root's insets listener, not the window, decides how far the
        // card stays from the system bars and keyboard.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        val root = FrameLayout(activity).apply {
            // Tapping the scrim cancels, as any modal does.
            setOnClickListener { dialog.cancel() }
            // The scrim itself is hidden from accessibility services; the card carries the pane
            // title instead.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.ime(),
                )
                // Padding by the system bars, cutout and IME insets together lifts the
                // bottom-anchored card above the keyboard while the hex field is edited.
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                // Returning the insets unconsumed lets children still see them.
                insets
            }
        }

        val card = object : LinearLayout(activity) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Caps the card at 480 dp. On a 360 dp wide phone the screen width wins, and on a
                // tablet the card stays 480 dp wide and centred.
                val width = minOf(View.MeasureSpec.getSize(widthMeasureSpec), activity.dp(480))
                super.onMeasure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    heightMeasureSpec,
                )
            }
        }.apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(16), activity.dp(10), activity.dp(16), activity.dp(14))
            background = activity.shape(ui.surface, 22).apply {
                setStroke(activity.dp(1), ui.outline)
            }
            // A clickable card swallows taps, so touches inside it never reach the root's cancel
            // listener.
            isClickable = true
            elevation = activity.dp(8).toFloat()
            ViewCompat.setAccessibilityPaneTitle(this, title)
        }
        root.addView(
            card,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            ).apply {
                setMargins(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(12))
            },
        )

        card.addView(TextView(activity).apply {
            this.text = title
            textSize = 19f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ui.onSurface)
            setPadding(0, activity.dp(6), 0, activity.dp(10))
        })

        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

        // ── Scrollable middle ───────────────────────────────────────────────
        // The hue/preset rows could overflow on a short screen; the buttons
        // must not.
        val scroll = ScrollView(activity).apply { addView(column) }
        // Zero height with weight 1 gives the scroll view the space the card has left, so the
        // title and buttons are laid out at their own heights.
        card.addView(
            scroll,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
            ),
        )

        // ── Preview ─────────────────────────────────────────────────────────
        val preview = TextView(activity).apply {
            gravity = Gravity.CENTER
            textSize = 14f
            minHeight = activity.dp(56)
        }
        // Column order is the on-screen order: preview, hex field, the four labelled bars, then
        // presets.
        column.addView(preview, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))

        // ── Hex entry ───────────────────────────────────────────────────────
        val hexField = EditText(activity).apply {
            textSize = 15f
            isSingleLine = true
            // Suggestions are turned off so the keyboard does not offer words for a hex code.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            hint = activity.getString(R.string.editor_color_hex)
            setTextColor(ui.onSurface)
            setPadding(
                activity.dp(12), activity.dp(10),
                activity.dp(12), activity.dp(10),
            )
            background = activity.shape(ui.surface2, 12)
        }
        column.addView(hexField, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            topMargin = activity.dp(10)
            bottomMargin = activity.dp(4)
        })

        // ── State ───────────────────────────────────────────────────────────
        var color = parseCssColor(initial) ?: Color.WHITE
        // Sliders, hex field and preview must not fire each other's listeners
        // while one is updating the others.
        var syncing = false

        // ── Hue / sat / val / alpha bars ────────────────────────────────────
        lateinit var hueBar: SeekBar
        lateinit var satBar: SeekBar
        lateinit var valueBar: SeekBar
        lateinit var alphaBar: SeekBar

        // Writes the current colour to every view, the bars too unless they gave it: a black or
        // grey colour holds no hue, so the bars keep what the user set. Because syncing is true
        // throughout, the hex field's own setText below returns early in the text watcher instead
        // of reparsing.
        fun refresh(fromBars: Boolean = false) {
            syncing = true
            if (!fromBars) {
                val hsv = baseHsv(color)
                // For pure red 0xFFFF0000, baseHsv gives hue 0, saturation 1, value 1, so the bars
                // read 0, 100 and 100.
                hueBar.progress = hsv[0].roundToInt().coerceIn(0, 360)
                satBar.progress = (hsv[1] * 100).roundToInt().coerceIn(0, 100)
                valueBar.progress = (hsv[2] * 100).roundToInt().coerceIn(0, 100)
                // Alpha 0 to 255 maps to 0 to 100 rounded, so 255 becomes 100 and 127 becomes 50.
                alphaBar.progress = (Color.alpha(color) * 100 / 255f).roundToInt()
            }

            val css = formatCssColor(color)
            preview.background = activity.shape(color, 14).apply {
                setStroke(activity.dp(1), ui.outline)
            }
            preview.text = css
            preview.setTextColor(
                if (Color.luminance(ColorUtils.compositeColors(color, ui.bg)) > 0.35f) {
                    0xFF16181D.toInt()
                } else Color.WHITE,
            )
            // While the user is typing in the field it is left alone, so their cursor and partial
            // text are not overwritten.
            if (!hexField.hasFocus() && hexField.text.toString() != css) {
                hexField.setText(css)
            }
            syncing = false
        }

        // Recomposes the colour from the four sliders.
        fun fromSliders() {
            // Progress 100 becomes alpha 255, and 50 becomes 127.
            val alpha = alphaBar.progress * 255 / 100
            val h = hueBar.progress.toFloat()
            val s = satBar.progress / 100f
            val v = valueBar.progress / 100f
            // All four bars are read together, so moving one bar also snaps the others' rounded
            // values into the colour.
            color = Color.HSVToColor(alpha, floatArrayOf(h, s, v))
            refresh(fromBars = true)
        }

        // Adds a label and a seek bar to the column in call order and returns the bar. The read
        // lambda only sets the starting position; refresh sets it again later.
        fun bar(label: String, max: Int, read: () -> Int, apply: () -> Unit): SeekBar {
            column.addView(TextView(activity).apply {
                text = label
                textSize = 13f
                setTextColor(ui.onVariant)
                setPadding(0, activity.dp(10), 0, activity.dp(2))
            })
            return SeekBar(activity).apply {
                this.max = max
                // read runs before any lateinit bar is assigned, so each lambda reads the colour
                // directly and never another bar.
                progress = read()
                contentDescription = label
                progressTintList = ColorStateList.valueOf(ui.accent)
                thumbTintList = ColorStateList.valueOf(ui.accent)
                column.addView(this, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ))
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, p: Int, fromUser: Boolean) {
                        // Only user drags recompose the colour. Changes made by refresh are
                        // skipped both by fromUser and by syncing.
                        if (fromUser && !syncing) apply()
                    }
                    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
                })
            }
        }

        // Hue spans 0 to 360 degrees, while the other three bars are percentages with a maximum of
        // 100.
        hueBar = bar(activity.getString(R.string.editor_color_hue), 360, {
            baseHsv(color)[0].roundToInt().coerceIn(0, 360)
        }, { fromSliders() })
        satBar = bar(activity.getString(R.string.editor_color_saturation), 100, {
            (baseHsv(color)[1] * 100).roundToInt().coerceIn(0, 100)
        }, { fromSliders() })
        valueBar = bar(activity.getString(R.string.editor_color_brightness), 100, {
            (baseHsv(color)[2] * 100).roundToInt().coerceIn(0, 100)
        }, { fromSliders() })
        alphaBar = bar(activity.getString(R.string.editor_color_alpha), 100, {
            (Color.alpha(color) * 100 / 255f).roundToInt()
        }, { fromSliders() })

        // ── Hex → everything ────────────────────────────────────────────────
        hexField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Text set by refresh itself is ignored.
                if (syncing) return
                val text = s?.toString().orEmpty().trim()
                // Entries shorter than four characters are not parsed at all. Longer text that
                // parseCssColor cannot read leaves the colour unchanged until it becomes valid.
                if (text.length < 4) return
                val parsed = parseCssColor(text) ?: return
                color = parsed
                refresh()
            }
        })

        // ── Presets ─────────────────────────────────────────────────────────
        column.addView(TextView(activity).apply {
            text = activity.getString(R.string.editor_color_presets)
            textSize = 13f
            setTextColor(ui.onVariant)
            setPadding(0, activity.dp(14), 0, activity.dp(6))
        })
        val presetRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        column.addView(presetRow, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        // With eight presets, each swatch takes a zero-width, weight-1 slot, so it gets an eighth
        // of the row and a 30 dp circle centred in 44 dp.
        for (preset in PRESETS) {
            val swatch = FrameLayout(activity).apply {
                // The swatch's description is the colour's own CSS text, because the circle inside
                // it is hidden from accessibility.
                contentDescription = formatCssColor(preset)
                isFocusable = true
                background = feedback(ui, activity, Color.TRANSPARENT)
                setOnClickListener {
                    // A preset replaces the whole colour, alpha included, and refresh then moves
                    // every bar and the hex field to match.
                    color = preset
                    refresh()
                }
                addView(ImageView(activity).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(preset)
                        setStroke(activity.dp(1), ui.outline)
                    }
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, FrameLayout.LayoutParams(
                    activity.dp(30), activity.dp(30), Gravity.CENTER,
                ))
            }
            presetRow.addView(
                swatch,
                LinearLayout.LayoutParams(0, activity.dp(44), 1f),
            )
        }

        // ── Buttons ─────────────────────────────────────────────────────────
        val buttons = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, activity.dp(12), 0, 0)
        }
        card.addView(buttons)
        buttons.addView(TextView(activity).apply {
            text = activity.getString(R.string.action_cancel)
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(ui.onVariant)
            isFocusable = true
            background = feedback(ui, activity, Color.TRANSPARENT)
            // Cancel, like the scrim, closes the dialog without calling onPick.
            setOnClickListener { dialog.cancel() }
        }, LinearLayout.LayoutParams(activity.dp(96), activity.dp(46)))
        buttons.addView(TextView(activity).apply {
            text = activity.getString(R.string.action_save)
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(ui.onAccent)
            isFocusable = true
            background = feedback(ui, activity, ui.accent)
            setOnClickListener {
                // Dismisses first, then reports the colour as formatted at the moment of the tap.
                dialog.dismiss()
                onPick(formatCssColor(color))
            }
        }, LinearLayout.LayoutParams(activity.dp(112), activity.dp(46)).apply {
            marginStart = activity.dp(8)
        })

        // Runs only after all four bars are assigned, since refresh touches each lateinit bar.
        refresh()
        dialog.setContentView(root)
        // Filling the whole window makes the root, and so its tap-to-cancel area, cover the screen
        // behind the card.
        window.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
        )
        dialog.show()
        // Set after show, the card starts 16 dp lower and transparent, then slides up and fades in
        // over 160 ms.
        card.translationY = activity.dp(16).toFloat()
        card.alpha = 0f
        card.animate().alpha(1f).translationY(0f).setDuration(160).start()
    }

    // ── colour maths ────────────────────────────────────────────────────────

    private val PRESETS = listOf(
        Color.WHITE, Color.BLACK,
        0xFFFFD54A.toInt(), 0xFF6FC8FF.toInt(), 0xFFFF8FB1.toInt(), 0xFF8EF0B0.toInt(),
        0xFFFF9F43.toInt(), 0xFFB388FF.toInt(),
    )

    /** (hue°, sat, val) of the colour, ignoring its alpha. */
    private fun baseHsv(argb: Int): FloatArray {
        // colorToHSV fills this three-element array in place.
        val hsv = FloatArray(3)
        // Rebuilding with Color.rgb forces alpha to 255, so translucency never affects the hue,
        // saturation or value.
        Color.colorToHSV(Color.rgb(Color.red(argb), Color.green(argb), Color.blue(argb)), hsv)
        return hsv
    }
}
