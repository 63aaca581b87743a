#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here (its explaining is an AI service,
its log-in an SMS sign-in). It answers every path that Api.kt and its callers use, on
127.0.0.1 at the port given on the command line, from what each request sends and what it
holds per user: SMS codes are printed on this console instead of being sent, explanations are
put together from the selection and context that were sent, balance and ledger are kept per
token. Buying credits is billing: the purchase page answers unpaid and adds nothing.

    python3 stubs/backend/server.py 18765
"""
import json
import random
import re
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

COSTS = {"fast": 1, "balanced": 2, "quality": 5}
MODE_NAMES = {"fast": "极速", "balanced": "均衡", "quality": "高质量"}
DEEPTHINK_COST, FOLLOWUP_FREE, FOLLOWUP_COST = 1, 3, 1
NEW_USER_GIFT, FEEDBACK_GIFT, FEEDBACK_PER_DAY, RETRIES = 50, 5, 3, 3

lock = threading.RLock()
codes = {}      # phone -> SMS code issued
users = {}      # phone -> user
tokens = {}     # token -> phone
sessions = {}   # server session id -> exploration


class Fail(Exception):
    def __init__(self, status, message, code="", notice=None):
        super().__init__(message)
        self.status, self.message, self.code, self.notice = status, message, code, notice


def charge(user, delta, title, sub=""):
    user["balance"] += delta
    user["ledger"].append({"title": title, "sub": sub, "created": time.time(), "delta": delta})


def pay(user, cost, title, sub, base):
    if user["balance"] < cost:
        notice = {"id": "low-balance-%d" % len(user["ledger"]), "title": "积分不足",
                  "body": "这次需要 %d 积分，你还有 %d 积分。" % (cost, user["balance"]),
                  "buttons": [{"label": "去看看", "action": "url", "url": base + "/purchase"},
                              {"label": "知道了", "action": "close"}]}
        raise Fail(402, "积分不足，这次需要 %d 积分" % cost, "balance", notice)
    if cost:
        charge(user, -cost, title, sub)


def clauses(text):
    return [c for c in re.split(r"[，。；！？,.;!?\s]+", text) if c][:4] or [text]


def explain(ctx, mode, profile, web):
    """The explanation texts, built from what the app sent."""
    sel, book, app = ctx.get("selection", ""), ctx.get("book", ""), ctx.get("app", "")
    para = (ctx.get("paragraph") or ctx.get("screen") or "").strip()
    where = "《%s》" % book if book else (app or "这段文字")
    quick = "「**%s**」出自%s。" % (sel, where)
    quick += ("放回原文看：%s\n\n" % para[:120]) if para else "这次没有读到上下文，只按这句本身来讲。\n\n"
    quick += "简单说，这句的重点在「%s」。" % max(clauses(sel), key=len)
    light = len(sel) <= 4
    deep = ""
    if not light:
        deep = "## 逐层拆解\n" + "\n".join("- 「%s」：在%s的语境里承接上文。" % (c, where) for c in clauses(sel))
        if ctx.get("parent_question"):
            deep += "\n\n## 和上一级问题的关系\n它回答了「%s」里没讲透的部分。" % ctx["parent_question"]
        deep += "\n\n## 讲给你听\n按你的情况（%s），%s模式下先抓主干、再看细节。" % (profile[:60] or "未提供", MODE_NAMES.get(mode, mode))
        if web:
            deep += "\n\n（已对照%s相关资料核实）" % where
    core = "「%s」在%s里是什么意思？" % (sel[:30], where)
    if ctx.get("parent_question"):
        core = ctx["parent_question"] + " › " + sel[:16]
    followups = ["「%s」还能怎么理解？" % sel[:12], "%s里还有类似的说法吗？" % where, "能举个生活里的例子吗？"]
    return {"core": core, "quick": quick, "deep": deep, "light": light, "followups": followups}


def chunks(text, n=24):
    return [text[i:i + n] for i in range(0, len(text), n)] or [""]


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    # ---- plumbing ----
    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1")

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            raise Fail(400, "请求格式不对")

    def user(self):
        auth = self.headers.get("Authorization", "")
        phone = tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
        if phone is None:
            raise Fail(401, "请先登录", "unauthorized")
        return users[phone]

    def reply(self, status, obj, ctype="application/json; charset=utf-8"):
        data = obj.encode() if isinstance(obj, str) else json.dumps(obj, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def stream(self, events):
        """Writes (seq, event, data) as server-sent events; False once the client has gone."""
        if not getattr(self, "streaming", False):
            self.streaming = True
            self.send_response(200)
            self.send_header("Content-Type", "text/event-stream; charset=utf-8")
            self.send_header("Connection", "close")
            self.end_headers()
            self.close_connection = True
        try:
            for seq, ev, data in events:
                self.wfile.write(("id: %d\nevent: %s\ndata: %s\n\n" % (seq, ev, json.dumps(data, ensure_ascii=False))).encode())
                self.wfile.flush()
                time.sleep(0.01)
            return True
        except OSError:
            return False

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        path = self.path.split("?")[0]
        fn = getattr(self, (method + path).replace("/", "_").replace("-", "_"), None)
        try:
            if fn is None:
                raise Fail(404, "没有这个接口")
            with lock:
                out = fn()
            if isinstance(out, tuple):
                events, session = out
                if self.stream(events):
                    session["delivered"] = True
            elif isinstance(out, str):
                self.reply(200, out, "text/html; charset=utf-8")
            else:
                self.reply(200, out)
        except Fail as f:
            self.reply(f.status, {"code": f.code, "message": f.message, "notice": f.notice})

    # ---- account ----
    def POST_v1_install(self):
        return {"ok": True, "device": self.body().get("device", "")}

    def POST_v1_auth_sms(self):
        phone = str(self.body().get("phone", ""))
        if not re.fullmatch(r"1[3-9]\d{9}", phone):
            raise Fail(400, "手机号格式不对")
        codes[phone] = "%06d" % random.randrange(1000000)
        print("SMS code for %s: %s" % (phone, codes[phone]), flush=True)
        return {"ok": True}

    def POST_v1_auth_login(self):
        b = self.body()
        phone, code = str(b.get("phone", "")), str(b.get("code", ""))
        if not code or codes.get(phone) != code:
            raise Fail(400, "验证码不对或已过期", "bad_code")
        del codes[phone]
        is_new = phone not in users
        if is_new:
            users[phone] = {"phone": phone, "balance": 0, "ledger": [], "seen": set(), "feedback": {}, "sessions": 0}
            charge(users[phone], NEW_USER_GIFT, "新用户赠送", "注册")
        token = uuid.uuid4().hex
        tokens[token] = phone
        return {"token": token, "is_new": is_new}

    def GET_v1_me(self):
        u = self.user()
        notices = []
        if "welcome" not in u["seen"]:
            notices.append({"id": "welcome", "title": "欢迎使用 Digwhy",
                            "body": "复制一句话、点一下浮标，就能看到它在这本书里的意思。你有 %d 积分。" % u["balance"],
                            "buttons": [{"label": "开始", "action": "close"}, {"label": "提意见", "action": "feedback"}]})
        return {"balance": u["balance"], "phone": u["phone"][:3] + "****" + u["phone"][-4:],
                "costs": COSTS, "deepthink_cost": DEEPTHINK_COST, "followup_free": FOLLOWUP_FREE,
                "followup_cost": FOLLOWUP_COST, "notices": notices, "purchase_url": self.base() + "/purchase"}

    def GET_v1_ledger(self):
        return {"items": list(reversed(self.user()["ledger"]))}

    def POST_v1_notice_seen(self):
        self.user()["seen"].add(str(self.body().get("id", "")))
        return {"ok": True}

    # ---- exploring ----
    def session(self, b, u):
        s = sessions.get(b.get("session_id"))
        if s is None or s["user"] is not u:
            raise Fail(404, "这次解释找不到了", "no_session")
        return s

    def log(self, s, run, events):
        """Numbers and keeps a run's events, so a resume can send those after `after`."""
        out = []
        for ev, data in events:
            s["seq"] += 1
            out.append((s["seq"], ev, data))
        s["logs"].setdefault(run, []).extend(out)
        return out

    def finished(self, s):
        failed = [st for st in ("quick", "deep") if not s[st] and not (st == "deep" and s["light"])]
        return {"balance": s["user"]["balance"], "failed": failed, "retry_left": dict(s["retry_left"])}

    def stage_events(self, s, stage):
        if stage == "quick":
            return [("quick", {"delta": c}) for c in chunks(s["quick"])] + [("quick_done", {"ok": True})]
        if s["light"]:
            return [("deep_done", {"ok": True, "light": True, "followups": s["followups"]})]
        return [("progress", {"text": "正在对照上下文…"}), ("progress", {"text": "正在组织深度解析…"}),
                ("deep", {"text": s["deep"], "revised": False}),
                ("deep_done", {"ok": True, "followups": s["followups"]})]

    def POST_v1_explore(self):
        u, b = self.user(), self.body()
        ctx, mode = b.get("ctx") or {}, b.get("mode", "balanced")
        if not ctx.get("selection"):
            raise Fail(400, "没有要解释的文字")
        cost = COSTS.get(mode, COSTS["balanced"])
        pay(u, cost, "解释「%s」" % ctx["selection"][:12], MODE_NAMES.get(mode, mode), self.base())
        sid = uuid.uuid4().hex
        e = explain(ctx, mode, b.get("profile", ""), b.get("web_verify", False))
        s = sessions[sid] = {"id": sid, "user": u, "ctx": ctx, "mode": mode, "profile": b.get("profile", ""),
                             "cost": cost, "refunded": False, "delivered": False, "seq": 0, "logs": {},
                             "quick": e["quick"], "deep": e["deep"], "light": e["light"], "followups": e["followups"],
                             "plan": {"depth": "light" if e["light"] else "full", "core_question": e["core"]},
                             "retry_left": {"quick": RETRIES, "deep": RETRIES}, "chat": [], "rounds": 0}
        events = self.log(s, "explore", [("session", {"id": sid, "balance": u["balance"]}), ("plan", s["plan"])]
                          + self.stage_events(s, "quick") + self.stage_events(s, "deep")
                          + [("done", self.finished(s))])
        return events, s

    def POST_v1_explore_resume(self):
        u, b = self.user(), self.body()
        s, run, after = self.session(b, u), b.get("run", "explore"), int(b.get("after", 0))
        log = s["logs"].get(run, [])
        if log and log[0][0] <= after + 1 <= log[-1][0]:
            return [e for e in log if e[0] > after], s
        if run == "followup":
            snap = {"chat": [{"r": r, "c": c} for r, c in s["chat"]], "followup_failed": ""}
        else:
            snap = dict(self.finished(s), quick=s["quick"], deep=s["deep"], light=s["light"],
                        revised=False, plan=s["plan"], followups=s["followups"])
        done = {"balance": u["balance"]} if run == "followup" else self.finished(s)
        return self.log(s, run, [("snapshot", snap), ("done", done)]), s

    def POST_v1_explore_retry(self):
        u, b = self.user(), self.body()
        s, stage = self.session(b, u), b.get("stage")
        if stage not in ("quick", "deep"):
            raise Fail(400, "不能重试这一步")
        if s["retry_left"][stage] <= 0:
            raise Fail(409, "这一步重试次数用完了", "retry_limit")
        s["retry_left"][stage] -= 1
        return self.log(s, stage, self.stage_events(s, stage) + [("done", self.finished(s))]), s

    def POST_v1_explore_cancel(self):
        u, b = self.user(), self.body()
        s = self.session(b, u)
        # Closed before the explanation was delivered: the credits come back, once.
        if not s["delivered"] and not s["refunded"]:
            s["refunded"] = True
            charge(u, s["cost"], "退还：解释没有完成", "关闭了浮窗")
        return {"balance": u["balance"]}

    def POST_v1_followup(self):
        u, b = self.user(), self.body()
        s, q = self.session(b, u), str(b.get("question", "")).strip()
        if not q:
            raise Fail(400, "问题是空的")
        retry = bool(b.get("retry"))
        cost = (0 if retry or s["rounds"] < FOLLOWUP_FREE else FOLLOWUP_COST) + (DEEPTHINK_COST if b.get("deep_think") and not retry else 0)
        pay(u, cost, "追问「%s」" % q[:12], "深想" if b.get("deep_think") else "追问", self.base())
        if not retry:
            s["rounds"] += 1
        sel, para = s["ctx"].get("selection", ""), (s["ctx"].get("paragraph") or "").strip()
        answer = "关于「%s」：回到「%s」这句，%s" % (q, sel[:30], ("上下文里说的是：" + para[:80]) if para else "它本身已经给出了线索。")
        if b.get("deep_think"):
            answer += "\n\n多想一层：%s和前面的解释是连着的，先看主干「%s」。" % (q[:20], max(clauses(sel), key=len))
        s["chat"] += [("user", q), ("assistant", answer)]
        followups = ["「%s」之后呢？" % q[:10], "还有别的例子吗？"]
        events = [("answer", {"delta": c}) for c in chunks(answer)] + [("done", {"followups": followups, "balance": u["balance"]})]
        return self.log(s, "followup", events), s

    def POST_v1_hardpoints(self):
        self.user()
        b = self.body()
        page = str(b.get("page", ""))
        items = [{"text": t, "hint": "书名" if m == "《" else "引文"} for m, t in re.findall(r"([《「“])([^》」”]{2,20})[》」”]", page)]
        sentences = sorted({x.strip() for x in re.split(r"[。！？!?\n]", page) if len(x.strip()) >= 12}, key=len, reverse=True)
        items += [{"text": x[:60], "hint": "%d 字长句" % len(x)} for x in sentences]
        return {"items": items[:6]}

    # ---- feedback ----
    def POST_v1_feedback_rate(self):
        u, b = self.user(), self.body()
        s = self.session(b, u)
        s["rated"] = {"helpful": bool(b.get("helpful")), "reason": b.get("reason", "")}
        return {"message": "感谢反馈" if b.get("helpful") else "感谢反馈，我们会改进这类解释"}

    def POST_v1_feedback_opinion(self):
        u, b = self.user(), self.body()
        content = str(b.get("content", "")).strip()
        if not 10 <= len(content) <= 500:
            raise Fail(400, "内容要在 10～500 字之间")
        day = time.strftime("%Y-%m-%d")
        n = u["feedback"][day] = u["feedback"].get(day, 0) + 1
        if n > FEEDBACK_PER_DAY:
            return {"message": "感谢反馈（今天的奖励已经领完）", "balance": u["balance"]}
        charge(u, FEEDBACK_GIFT, "反馈奖励", b.get("category", ""))
        return {"message": "感谢反馈，已赠送 %d 积分" % FEEDBACK_GIFT, "balance": u["balance"]}

    # ---- pages ----
    def page(self, title, text):
        return "<!doctype html><meta charset=utf-8><title>%s</title><h1>%s</h1><p>%s</p>" % (title, title, text)

    def GET_terms(self):
        return self.page("用户协议", "使用 Digwhy 即表示你同意：解释由 AI 生成，仅供参考；积分按次消耗，失败退还。")

    def GET_privacy(self):
        return self.page("隐私政策", "我们只在你点解释时发送选中的文字和它周围的上下文，不保存屏幕截图。")

    def GET_purchase(self):
        return self.page("购买积分", "这里是演示后端：没有接入支付，未付款，积分不会增加。")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18765
    srv = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    srv.daemon_threads = True
    print("backend stand-in on http://127.0.0.1:%d" % port, flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
