#!/usr/bin/env python3
"""Stand-in for the OpenAI-compatible LLM service that the AI service's ChatLanguageModelProvider and
StreamingChatLanguageModelProvider reach through langchain4j-open-ai (OpenAiChatModel /
OpenAiStreamingChatModel, base URL from a lowcode_ai_models row; langchain4j appends /chat/completions).

Usage: python3 stubs/llm/server.py [port=18080]   (listens on 127.0.0.1; prints a line when ready)

  POST <any prefix>/chat/completions   non-streaming, or "stream": true (SSE "data:" chunks, "data: [DONE]")
  GET  <any prefix>/models

Every answer is computed from the request's messages:
  * the last message is a tool result  -> text "Tool <name> returned: <result>"
  * tools are offered and the last user message names one of them (its function name appears in the text,
    case-insensitive; the first offered tool that appears wins), or tool_choice names a function / is
    "required"                         -> one tool call to that tool; its JSON arguments give every string
    parameter the user text after the tool's name (the text before it if nothing follows), every
    integer/number parameter the first number in that text (so a sub-plan run as that tool does not see
    the name again)
  * otherwise                          -> text "Echo: <last user text> [turn N; previous: <the user text of
    the turn before>; system: <the system prompt>]" (previous/system only when there are such messages)
"""
import json
import re
import sys
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def text_of(message):
    content = message.get("content")
    if isinstance(content, list):
        return "".join(part.get("text", "") for part in content if isinstance(part, dict))
    return content or ""


def tool_name_of(messages, call_id):
    for message in messages:
        for call in message.get("tool_calls") or []:
            if call.get("id") == call_id:
                return call["function"]["name"]
    return "?"


def chosen_tool(request, user_text):
    tools = [t["function"] for t in request.get("tools") or [] if t.get("type") == "function"]
    if not tools:
        return None, None
    choice = request.get("tool_choice")
    if isinstance(choice, dict):
        named = choice.get("function", {}).get("name")
        for tool in tools:
            if tool["name"] == named:
                return tool, user_text
    lowered = user_text.lower()
    for tool in tools:
        at = lowered.find(tool["name"].lower())
        if at >= 0:
            after = user_text[at + len(tool["name"]):].strip(" \t\r\n:：,，")
            return tool, after or user_text[:at].strip(" \t\r\n:：,，")
    if choice == "required":
        return tools[0], user_text
    return None, None


def arguments_for(tool, text):
    arguments = {}
    number = re.search(r"-?\d+(\.\d+)?", text)
    for name, schema in ((tool.get("parameters") or {}).get("properties") or {}).items():
        kind = schema.get("type")
        if kind == "string":
            arguments[name] = text
        elif kind in ("integer", "number"):
            value = float(number.group()) if number else 0
            arguments[name] = int(value) if kind == "integer" else value
    return json.dumps(arguments, ensure_ascii=False)


def answer(request):
    """Returns (content or None, tool_calls or None) for the request's messages."""
    messages = request.get("messages") or []
    if messages and messages[-1].get("role") == "tool":
        last = messages[-1]
        return "Tool %s returned: %s" % (tool_name_of(messages, last.get("tool_call_id")), text_of(last)), None
    users = [text_of(m) for m in messages if m.get("role") == "user"]
    user_text = users[-1] if users else ""
    tool, tool_text = chosen_tool(request, user_text)
    if tool:
        call = {"id": "call_" + uuid.uuid4().hex[:8], "type": "function",
                "function": {"name": tool["name"], "arguments": arguments_for(tool, tool_text)}}
        return None, [call]
    notes = ["turn %d" % max(len(users), 1)]
    if len(users) > 1:
        notes.append("previous: " + users[-2])
    system = "\n".join(text_of(m) for m in messages if m.get("role") == "system")
    if system:
        notes.append("system: " + system)
    return "Echo: %s [%s]" % (user_text, "; ".join(notes)), None


def count_tokens(text):
    return len(re.findall(r"\w+|[^\w\s]", text or ""))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("llm stand-in: " + (fmt % args) + "\n")

    def send_json(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.split("?")[0].rstrip("/").endswith("/models"):
            self.send_json(200, {"object": "list", "data": [{"id": "stub-model", "object": "model", "owned_by": "stub"}]})
        else:
            self.send_json(404, {"error": {"message": "not found: " + self.path}})

    def do_POST(self):
        if not self.path.split("?")[0].rstrip("/").endswith("/chat/completions"):
            self.send_json(404, {"error": {"message": "not found: " + self.path}})
            return
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"null")
            if not isinstance(request, dict) or not isinstance(request.get("messages"), list):
                raise ValueError("'messages' must be a list")
        except ValueError as e:
            self.send_json(400, {"error": {"message": "bad request: %s" % e, "type": "invalid_request_error"}})
            return
        content, tool_calls = answer(request)
        model = request.get("model") or "stub-model"
        base = {"id": "chatcmpl-" + uuid.uuid4().hex[:12], "created": int(time.time()), "model": model}
        prompt_tokens = sum(count_tokens(text_of(m)) for m in request["messages"])
        completion_tokens = count_tokens(content) if content else count_tokens(json.dumps(tool_calls))
        usage = {"prompt_tokens": prompt_tokens, "completion_tokens": completion_tokens,
                 "total_tokens": prompt_tokens + completion_tokens}
        finish = "tool_calls" if tool_calls else "stop"
        if not request.get("stream"):
            message = {"role": "assistant", "content": content}
            if tool_calls:
                message["tool_calls"] = tool_calls
            self.send_json(200, dict(base, object="chat.completion", usage=usage,
                                     choices=[{"index": 0, "message": message, "finish_reason": finish}]))
            return
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()

        def chunk(delta, finish_reason=None, **extra):
            body = dict(base, object="chat.completion.chunk",
                        choices=[{"index": 0, "delta": delta, "finish_reason": finish_reason}], **extra)
            self.wfile.write(("data: " + json.dumps(body, ensure_ascii=False) + "\n\n").encode("utf-8"))
            self.wfile.flush()

        chunk({"role": "assistant", "content": ""})
        if tool_calls:
            for index, call in enumerate(tool_calls):
                chunk({"tool_calls": [{"index": index, "id": call["id"], "type": "function",
                                       "function": {"name": call["function"]["name"], "arguments": ""}}]})
                chunk({"tool_calls": [{"index": index, "function": {"arguments": call["function"]["arguments"]}}]})
        else:
            for piece in re.findall(r"\s*\S+", content) or [content]:
                chunk({"content": piece})
        chunk({}, finish)
        if (request.get("stream_options") or {}).get("include_usage"):
            body = dict(base, object="chat.completion.chunk", choices=[], usage=usage)
            self.wfile.write(("data: " + json.dumps(body) + "\n\n").encode("utf-8"))
        self.wfile.write(b"data: [DONE]\n\n")
        self.wfile.flush()
        self.close_connection = True


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("LLM stand-in listening on http://127.0.0.1:%d/v1" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
