/*
 * Keeps interpretation sessions in an in-memory map and as JSON files named by id in a history
 * folder. register touches only memory and save touches only disk, so list shows a session only
 * after it has been saved. get caches what it reads from disk.
 */
package com.belvoto.app

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * 解读会话存储：内存中保留已登记的会话，磁盘 history 目录下按 id 存 JSON。
 * 按 id 加载时先查内存，未命中再读盘。
 */
class Store(ctx: Context) {
    private val dir = File(ctx.filesDir, "history").apply { mkdirs() }
    private val live = HashMap<String, Session>()

    fun register(s: Session) { live[s.id] = s }

    /**
     * A missing, unreadable or unparsable file yields null. A successful read is cached in live.
     */
    fun get(id: String): Session? =
        live[id] ?: runCatching { Session.fromJson(JSONObject(File(dir, "$id.json").readText())) }
            .getOrNull()?.also { live[id] = it }
    /**
     * Write failures are swallowed, so a session can stay memory-only without any signal to the
     * caller.
     */
    fun save(s: Session) { runCatching { File(dir, s.id + ".json").writeText(s.toJson().toString()) } }
    fun delete(id: String) { live.remove(id); File(dir, "$id.json").delete() }

    /** 列表：按修改时间倒序读磁盘，命中内存的用内存版。 */
    fun list(limit: Int = 200): List<Session> =
        dir.listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .sortedByDescending { it.lastModified() }
            .take(limit)
            .mapNotNull { f ->
                val id = f.name.removeSuffix(".json")
                // Corrupt files are dropped from the result. Unlike get, sessions read here are
                // not added to live.
                live[id] ?: runCatching { Session.fromJson(JSONObject(f.readText())) }.getOrElse { null }
            }
}
