/*
 * Keeps note text in private shared preferences under one key per note name, plus a JSON index
 * that maps each name to a SHA-256 hex hash of its content and a modification time. Saving and
 * deleting change the content key, then reload the whole index, edit it and write it back.
 */
package net.sytenex.app.core

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONObject

class NotesManager(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("sytenex_notes", Context.MODE_PRIVATE)

    /**
     * Returns an empty map when nothing is stored; on malformed JSON it prints the error and
     * returns the entries parsed before it.
     */
    fun getIndex(): Map<String, NoteMeta> {
        val json = prefs.getString("sytenex_notes_index", "{}") ?: "{}"
        val map = mutableMapOf<String, NoteMeta>()
        try {
            val obj = JSONObject(json)
            for (key in obj.keys()) {
                val meta = obj.getJSONObject(key)
                // A missing field becomes an empty hash or zero time.
                map[key] = NoteMeta(meta.optString("hash"), meta.optLong("last_modified_ms"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return map
    }

    private fun saveIndex(index: Map<String, NoteMeta>) {
        val obj = JSONObject()
        for ((k, v) in index) {
            val metaObj = JSONObject()
            metaObj.put("hash", v.hash)
            metaObj.put("last_modified_ms", v.lastModifiedMs)
            obj.put(k, metaObj)
        }
        prefs.edit().putString("sytenex_notes_index", obj.toString()).apply()
    }

    fun readNote(name: String): String {
        return prefs.getString("sytenex_note_content_$name", "") ?: ""
    }

    fun saveNote(name: String, content: String, lastModifiedMs: Long): NoteMeta {
        val hash = hashString(content)
        prefs.edit().putString("sytenex_note_content_$name", content).apply()
        
        // Rereading keeps the other entries, and an existing name is overwritten.
        val index = getIndex().toMutableMap()
        val meta = NoteMeta(hash, lastModifiedMs)
        index[name] = meta
        saveIndex(index)
        return meta
    }

    fun deleteNote(name: String) {
        prefs.edit().remove("sytenex_note_content_$name").apply()
        val index = getIndex().toMutableMap()
        index.remove(name)
        saveIndex(index)
    }

    private fun hashString(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(s.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
