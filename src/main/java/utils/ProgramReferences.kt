// Lists of program references that the app ships in its resources (values/arrays_programs.xml).
package utils

import com.google.firebase.FirebaseApp
import me.brinelin.calisteniapp.R

object ProgramReferences {
    enum class Key(val arrayRes: Int) {
        TopProgramsReferencesList(R.array.top_programs_references)
    }

    fun getStringArray(key: Key): Array<String> =
        FirebaseApp.getInstance().applicationContext.resources.getStringArray(key.arrayRes)
}
