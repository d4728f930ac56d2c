#!/usr/bin/env python3
"""Stand-in for the app's backend and sign-in service, which can't be had here.

It serves https://portal.example/api/native/v1/ (the API that NativeHttp, NativeAuth and
NativeRepository call) and https://app.example/native/authorize (the sign-in page, which approves
one local account) on 127.0.0.1:443, with a self-signed certificate for both names that it makes on
first start in target/stub/, beside a Java truststore that holds it. Its state lives in memory;
quick scans and cases are worked out from the documents in stubs/documents.json.

    python3 stubs/backend.py [--token-ttl SECONDS] [--credits N]
"""
import argparse, base64, hashlib, json, os, re, secrets, ssl, subprocess, threading, time, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "target", "stub")
CLIENT, REDIRECT = "example.android", "https://app.example/native/android/callback"
STAGES = ["Retrieving evidence", "Analyzing sources", "Verifying claims", "Reconciling evidence", "Saving investigation"]
NEGATIONS = {"not", "no", "never", "myth", "false", "cannot"}
STOP = {"does", "do", "is", "are", "was", "the", "a", "an", "of", "on", "in", "to", "for", "from", "with", "and", "that", "it", "their", "have", "can",
        "why", "what", "how", "make", "ever", "only", "use", "same", "place"}
PAGE = 5
DATA = json.load(open(os.path.join(HERE, "documents.json"), encoding="utf-8"))


class Refused(Exception):
    def __init__(self, status):
        self.status = status


def words(text):
    return {w[:-1] if w.endswith("s") and len(w) > 3 else w for w in re.findall(r"[a-z]+", text.lower())} - STOP


def sentences(text):
    return [s.strip() for s in re.split(r"(?<=\.)\s+", text) if s.strip()]


def matches(question):
    wanted = words(question)
    scored = [(len(wanted & words(d["title"] + " " + d["text"])), i) for i, d in enumerate(DATA["documents"])]
    return [i for score, i in sorted(scored, key=lambda x: (-x[0], x[1])) if score > 0]


def build_case(case_id, question, visibility):
    """Findings, claims, excerpts and sources worked out from the documents that share words with the question."""
    wanted, docs = words(question), matches(question)[:4]
    claims, excerpts, sources, supports, contradicts = [], [], [], 0, 0
    for n, i in enumerate(docs, 1):
        doc = DATA["documents"][i]
        sources.append({"id": n, "title": doc["title"], "url": doc["url"]})
        relationships = []
        for text in sentences(doc["text"]):
            if not wanted & words(text):
                continue
            excerpt_id = len(excerpts) + 1
            excerpts.append({"id": excerpt_id, "sourceId": n, "text": text})
            label = "CONTRADICTS" if NEGATIONS & set(re.findall(r"[a-z]+", text.lower())) else "SUPPORTS"
            supports, contradicts = supports + (label == "SUPPORTS"), contradicts + (label == "CONTRADICTS")
            relationships.append({"excerptId": excerpt_id, "relationship": label})
        against = sum(r["relationship"] == "CONTRADICTS" for r in relationships)
        claims.append({"id": "claim-%d" % n, "claimText": "%s bears on the question" % doc["title"],
                       "disposition": "CONTESTED" if against else "ACCEPTED",
                       "reason": "%d of %d captured excerpts contradict the question's premise." % (against, len(relationships)),
                       "relationships": relationships})
    covered = set().union(*(words(DATA["documents"][i]["title"] + " " + DATA["documents"][i]["text"]) for i in docs))
    level = "CONTESTED" if supports and contradicts else "SUPPORTED" if supports else "CONTRADICTED" if contradicts else "UNKNOWN"
    return {
        "visibility": visibility,
        "result": {
            "title": question,
            "caution": "Worked out by the local stand-in from %d documents. Not verified research." % len(docs),
            "classification": [{"text": "%d captured excerpts support the question's premise and %d contradict it." % (supports, contradicts), "level": level}],
            "reality": [{"text": e["text"], "level": "EVIDENCE"} for e in excerpts[:3]],
            "prove": [{"text": "Read %s at %s." % (s["title"], urlsplit(s["url"]).hostname)} for s in sources],
            "unknowns": [{"text": "No captured source mentions \u201c%s\u201d." % w, "level": "OPEN"} for w in sorted(wanted - covered)],
        },
        "evidence": {"artifact": {"claims": claims, "excerpts": excerpts, "sources": sources}} if docs else {},
    }


class State:
    def __init__(self, ttl, credits):
        self.lock, self.ttl = threading.Lock(), ttl
        self.codes, self.access, self.refresh = {}, {}, set()
        self.balance = {"available": credits, "reserved": 0, "consumed": 0}
        self.cases, self.public, self.jobs = {}, [], []
        for n, (question, category) in enumerate(DATA["public"], 1):
            case_id = "DN-P%07d" % n
            self.cases[case_id] = build_case(case_id, question, "public")
            artifact = self.cases[case_id]["evidence"].get("artifact", {})
            status = self.cases[case_id]["result"]["classification"][0]["level"].capitalize()
            self.public.append({"caseId": case_id, "title": question, "category": category,
                                "evidenceStatus": status, "sourceCount": len(artifact.get("sources", []))})
        now = int(time.time() * 1000)
        for n, (question, state) in enumerate(reversed(DATA["history"])):
            job = self.new_job(str(uuid.uuid4()), question, now - (n + 1) * 3_600_000)
            if state == "COMPLETE":
                self.complete(job)
            else:
                job.update(state=state, stageLabel="Canceled", recoverability="none", canResume=False)

    def new_job(self, job_id, question, at):
        job = {"jobId": job_id, "state": "QUEUED", "stageLabel": "Ready to investigate", "recoverability": "resumable",
               "canResume": True, "title": question[:120], "updatedAt": at, "reserved": False}
        self.jobs.insert(0, job)
        return job

    def complete(self, job):
        case_id = "DN-C%07d" % (len(self.cases) + 1)
        self.cases[case_id] = build_case(case_id, job["title"], "private")
        job.update(state="COMPLETE", stageLabel="Complete", recoverability="none", canResume=False, caseId=case_id)

    def revoke(self, refresh):
        """Drops a refresh token and every access token issued with it."""
        self.refresh.discard(refresh)
        self.access = {a: v for a, v in self.access.items() if v[1] != refresh}

    def session(self, old=None):
        self.revoke(old)
        access, refresh = secrets.token_urlsafe(32), secrets.token_urlsafe(32)
        expires = int((time.time() + self.ttl) * 1000)
        self.access[access] = (expires, refresh)
        self.refresh.add(refresh)
        return {"accessToken": access, "refreshToken": refresh, "expiresAt": expires}


def page(items, cursor):
    start = 0
    if cursor:
        try:
            start = int(base64.urlsafe_b64decode(cursor + "==").decode().removeprefix("offset:"))
        except ValueError:
            raise Refused(400)
    end = start + PAGE
    return items[start:end], base64.urlsafe_b64encode(b"offset:%d" % end).decode().rstrip("=") if end < len(items) else None


def public_job(job):
    return {k: v for k, v in job.items() if k != "reserved"}


def api(state, method, path, query, body, token):
    s = state
    if path == "auth/token":
        grant = s.codes.pop(body.get("code"), None)
        verifier = body.get("verifier", "")
        challenge = base64.urlsafe_b64encode(hashlib.sha256(verifier.encode()).digest()).decode().rstrip("=")
        if not grant or grant != (challenge, body.get("clientId"), body.get("redirectUri")):
            raise Refused(400)
        return s.session()
    if path == "auth/refresh":
        if body.get("refreshToken") not in s.refresh:
            raise Refused(401)
        return s.session(body["refreshToken"])
    if path == "auth/revoke":
        s.revoke(body.get("refreshToken"))
        return {}
    held = s.access.get(token)
    if not held or held[0] <= time.time() * 1000:
        raise Refused(401)
    if path == "entitlements":
        data = dict(s.balance)
    elif path == "library":
        cases, nxt = page(s.public, query.get("cursor"))
        data = {"cases": cases, "pagination": {"nextCursor": nxt}}
    elif path == "quick-scan":
        question = body.get("input", "")
        if not question.strip() or len(question) > 6000:
            raise Refused(400)
        docs = [DATA["documents"][i] for i in matches(question)[:12]]
        data = {"verified": False, "sources": [{"title": d["title"], "url": d["url"], "snippet": sentences(d["text"])[0]} for d in docs]}
    elif path.startswith("cases/"):
        case = s.cases.get(path[len("cases/"):])
        if not case:
            raise Refused(404)
        data = case
    elif path == "investigation-jobs" and method == "GET":
        jobs, nxt = page(s.jobs, query.get("cursor"))
        data = {"jobs": [public_job(j) for j in jobs], "pagination": {"nextCursor": nxt}}
    elif path == "investigation-jobs":
        question, job_id = body.get("input", ""), body.get("jobId", "")
        if not question.strip() or len(question) > 6000 or not re.fullmatch(r"[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}", job_id):
            raise Refused(400)
        job = next((j for j in s.jobs if j["jobId"] == job_id), None) or s.new_job(job_id, question, int(time.time() * 1000))
        data = public_job(job)
    else:
        parts = path.split("/")
        job = next((j for j in s.jobs if len(parts) > 1 and j["jobId"] == parts[1]), None)
        if not job:
            raise Refused(404)
        action = parts[2] if len(parts) > 2 else None
        if action == "resume":
            if not job["canResume"]:
                raise Refused(409)
            if s.balance["available"] < 1:
                raise Refused(402)
            s.balance["available"] -= 1
            s.balance["reserved"] += 1
            job.update(reserved=True, stageLabel="Waiting to run", recoverability="scheduled", canResume=False)
        elif action == "cancel":
            if job["state"] in ("COMPLETE", "FAILED_FINAL", "CANCELED"):
                raise Refused(409)
            if job["reserved"]:
                s.balance["reserved"] -= 1
                s.balance["available"] += 1
            job.update(state="CANCELED", stageLabel="Canceled", recoverability="none", canResume=False, reserved=False)
        elif action is None and job["recoverability"] in ("scheduled", "running"):
            # Each status read moves a scheduled job one stage on, until it is complete.
            at = STAGES.index(job["stageLabel"]) + 1 if job["stageLabel"] in STAGES else 0
            if at < len(STAGES):
                job.update(state="RUNNING", stageLabel=STAGES[at], recoverability="running")
            else:
                s.balance["reserved"] -= 1
                s.balance["consumed"] += 1
                job["reserved"] = False
                s.complete(job)
        elif action is not None:
            raise Refused(404)
        job["updatedAt"] = int(time.time() * 1000)
        data = public_job(job)
    return {"ok": True, "data": data}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def reply(self, status, body=None, headers=()):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        # One request a connection, so that no client keeps a connection to a stand-in that was restarted.
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data)

    def authorize(self, query):
        q = {k: v[0] for k, v in query.items()}
        if (q.get("client_id") != CLIENT or q.get("redirect_uri") != REDIRECT or q.get("response_type") != "code" or
                q.get("code_challenge_method") != "S256" or len(q.get("code_challenge", "")) != 43 or not q.get("state")):
            return self.reply(400, {"error": "invalid_request"})
        code = secrets.token_urlsafe(32)
        with self.server.state.lock:
            self.server.state.codes[code] = (q["code_challenge"], CLIENT, REDIRECT)
        self.reply(302, {}, [("Location", REDIRECT + "?" + urlencode({"code": code, "state": q["state"]}))])

    def handle_any(self, method):
        url = urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0]
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        if host == "app.example" and url.path == "/native/authorize" and method == "GET":
            return self.authorize(parse_qs(url.query))
        if host != "portal.example" or not url.path.startswith("/api/native/v1/"):
            return self.reply(404, {"error": "not_found"})
        auth = self.headers.get("Authorization", "")
        token = auth[len("Bearer "):] if auth.startswith("Bearer ") else None
        try:
            body = json.loads(raw) if raw else {}
            query = {k: v[0] for k, v in parse_qs(url.query).items()}
            with self.server.state.lock:
                self.reply(200, api(self.server.state, method, url.path[len("/api/native/v1/"):], query, body, token))
        except Refused as refused:
            self.reply(refused.status, {"ok": False})
        except (ValueError, AttributeError):
            self.reply(400, {"ok": False})

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")


def certificate():
    os.makedirs(OUT, exist_ok=True)
    cert, key, store = (os.path.join(OUT, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    if not os.path.exists(store):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-subj", "/CN=portal.example",
                        "-addext", "subjectAltName=DNS:portal.example,DNS:app.example", "-keyout", key, "-out", cert],
                       check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stand-in", "-file", cert, "-keystore", store,
                        "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    return cert, key


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--token-ttl", type=int, default=3600, help="seconds an access token lasts")
    parser.add_argument("--credits", type=int, default=3, help="credits the account starts with")
    args = parser.parse_args()
    cert, key = certificate()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.daemon_threads = True
    server.state = State(args.token_ttl, args.credits)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-in listening on https://127.0.0.1:443", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
