/*
 * Interns node kind names into dense ids 0, 1, 2 in first-seen order, returns the earlier id for a
 * repeat, and caches for each id whether the kind counts as named.
 */
package app.diff

class SymbolTable {

    private val index = HashMap<String, Int>(64)
    private var names = arrayOfNulls<String>(64)
    private var named = BooleanArray(64)
    @JvmField
    var size = 0

    fun intern(name: String): Int {
        val existing = index[name]
        if (existing != null) return existing
        val id = size++
        if (id == names.size) {
            val grown = names.size shl 1
            names = names.copyOf(grown)
            named = named.copyOf(grown)
        }
        names[id] = name
        named[id] = isNamedKind(name)
        index[name] = id
        return id
    }

    fun isNamed(id: Int): Boolean = named[id]

    companion object {

        /**
         * Exclusions win: a kind such as string_identifier contains identifier but is not named,
         * because it also contains string.
         */
        fun isNamedKind(kind: String): Boolean {
            if (kind.contains("literal") || kind.contains("string") ||
                kind.contains("number") || kind.contains("comment")) return false
            return kind.contains("identifier") || kind == "name" || kind == "variable_name" ||
                kind == "constant" || kind == "label"
        }
    }
}
