/*
 * Checks the text helpers the jobs depend on against fixed inputs with exact expected outputs:
 * JSON extraction and followup splitting in Prompts, package blocking and labels in KnownApps, the
 * reader profile built from Settings, sentence location in ContextCapture, and how
 * Session.fromJson settles a saved session. The expected strings pin the exact wording those
 * helpers produce.
 */
package com.belvoto.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The text rules the jobs rest on. */
class RulesTest : AppTest() {
    @Test fun promptsTakeJsonAndFollowups() {
        // The object is picked out of surrounding text; a closing brace before the opening one, or
        // an unclosed object, gives null.
        assertEquals(1, Prompts.parseJson("ok {\"a\":1} done")!!.getInt("a"))
        assertNull(Prompts.parseJson("} {"))
        assertNull(Prompts.parseJson("{broken"))
        // The answer is trimmed and the tag's array parsed; a bad array or a missing tag gives an
        // empty list.
        assertEquals("答案" to listOf("一", "二"), Prompts.splitFollowups("答案\n<followups>[\"一\",\"二\"]</followups>"))
        assertEquals("答案" to emptyList<String>(), Prompts.splitFollowups("答案<followups>not json</followups>"))
        assertEquals("只有答案" to emptyList<String>(), Prompts.splitFollowups(" 只有答案 "))
    }

    @Test fun sensitiveAppsAreBlocked() {
        assertFalse(KnownApps.isBlocked(null))
        assertTrue(KnownApps.isBlocked("com.android.settings"))
        // A sub-package of a blocked package is not blocked itself, so the settings entry is not a
        // prefix match.
        assertFalse(KnownApps.isBlocked("com.android.settings.intelligence"))
        assertTrue(KnownApps.isBlocked("com.example.PAYROLL"))
        assertFalse(KnownApps.isBlocked("com.qq.reader"))
        assertEquals("微信读书", KnownApps.label("com.tencent.weread"))
        assertEquals("当前 App", KnownApps.label("no.such.app"))
    }

    /**
     * Defaults give a fallback sentence, fields are trimmed, and the note is cut from 120 to 100
     * characters. An argument overrides depthLevel, an unknown level like "别的" drops the depth
     * part, and blank fields are left out.
     */
    @Test fun readerProfileFollowsTheSettings() {
        val s = App.settings
        assertEquals("未提供。按受过高等教育、但不是该领域专业人士的读者来讲。", s.readerProfile())
        s.depthLevel = "适中"; s.familiar = " 历史 "; s.profileNote = "  " + "写".repeat(120)
        assertEquals("讲解深浅：适中。熟悉：历史。补充：" + "写".repeat(100) + "。", s.readerProfile())
        assertTrue(s.readerProfile("通俗入门").startsWith("讲解深浅：通俗入门"))
        s.depthLevel = "别的"; s.familiar = ""; s.profileNote = ""; s.unfamiliar = "经济"
        assertEquals("不熟悉：经济。", s.readerProfile())
    }

    @Test fun contextCaptureLocatesTheSentence() {
        val page = "第一段说别的事情。\n道可道，非常道。名可名，非常名。无名天地之始！有名万物之母。"
        assertEquals(1.0, ContextCapture.coverage("名可名，非常名", page), 0.0)
        assertEquals(1.0, ContextCapture.coverage("ＡＢ", "xxabyy"), 0.0) // full width folds to ascii, lowercased
        assertEquals(0.0, ContextCapture.coverage("天地", "没有"), 0.0)
        // Eight of the ten query characters occur in the page with punctuation ignored (only 的 and
        // 字 are absent), so 8 / 10 = 0.8.
        assertEquals(0.8, ContextCapture.coverage("名可名非常名无关的字", "名可名，非常名，无关"), 1e-9)
        // Here the whole trimmed page comes back; an unfound sentence gives "".
        assertEquals(page.trim(), ContextCapture.paragraphAround("名可名非常名", page))
        assertEquals("", ContextCapture.paragraphAround("不在里面的话", page))
        // 5007 characters are cut to a 3000-character window that still holds the target; with no
        // match the first 3000 are kept, and short text is returned unchanged.
        val long = "甲".repeat(4000) + "目标句子在这里" + "乙".repeat(1000)
        val cut = ContextCapture.trimAround("目标句子在这里", long)
        assertEquals(3000, cut.length)
        assertTrue(cut.contains("目标句子在这里"))
        assertEquals(long.take(3000), ContextCapture.trimAround("找不到", long))
        assertEquals("短", ContextCapture.trimAround("x", "短"))
    }

    /**
     * With no quick text the default quick error is set. A light plan marks deep skipped with no
     * deep error, chatError is cleared, and a missing pkg is null; with quick present but no deep,
     * the default deep error appears and deep is not skipped.
     */
    @Test fun aRestoredSessionIsNeverStillLoading() {
        val s = Session.fromJson(JSONObject().put("id", "a").put("time", 1)
            .put("plan", JSONObject().put("depth", "light"))
            .put("chatError", "x").put("chat", org.json.JSONArray().put(JSONObject().put("r", "assistant").put("c", "答"))))
        assertEquals("没有生成解释", s.quickError)
        assertEquals("", s.deepError)
        assertTrue(s.deepSkipped && s.quickDone && s.deepDone)
        assertEquals("", s.chatError)
        assertNull(s.ctx.pkg)
        val deep = Session.fromJson(JSONObject().put("id", "b").put("time", 1).put("quick", "q"))
        assertEquals("没有生成深度解析" to false, deep.deepError to deep.deepSkipped)
    }
}
