/*
 * Saves a fully filled session through App.store, reads it back with a new Store over the same
 * application, and checks the round trip, the listing and the deletion.
 */
package com.belvoto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StoreTest : AppTest() {
    @Test fun sessionsAreSavedReadBackAndDeleted() {
        val s = Session("s1", 5, ReadingContext("道", "com.qq.reader", "QQ阅读", "老子", "段", "屏", "文字节点", "上 › 下", "核心"))
        s.quick = "速答"; s.deep = "深度"; s.chat += "user" to "问"; s.rated = "helpful"
        App.store.save(s)
        // Reading through a separate Store checks what save wrote, not the saving instance.
        val fresh = Store(RuntimeEnvironment.getApplication())
        val back = fresh.get("s1")!!
        // Equal JSON strings show every field survived, chat and rating included.
        assertEquals(s.toJson().toString(), back.toJson().toString())
        assertEquals(listOf("s1"), fresh.list().map { it.id })
        fresh.delete("s1")
        assertNull(Store(RuntimeEnvironment.getApplication()).get("s1"))
    }
}
