/*
 * A list dialog of choices; with a selected index it shows radio buttons and marks that entry.
 * Picking an entry closes the dialog and hands its index on.
 */
package lab.elcross.sodiumpet

import android.app.Activity
import android.app.AlertDialog

object PetChoiceMenu {
    fun show(activity: Activity, title: String, options: List<String>, selected: Int = -1, onChoose: (Int) -> Unit) {
        val builder = AlertDialog.Builder(activity).setTitle(title)
        val items = options.toTypedArray()
        if (selected >= 0) builder.setSingleChoiceItems(items, selected) { dialog, which -> dialog.dismiss(); onChoose(which) }
        else builder.setItems(items) { _, which -> onChoose(which) }
        builder.setNegativeButton(activity.getString(R.string.action_cancel), null).show()
    }
}
