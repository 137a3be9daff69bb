#!/usr/bin/env python3
"""Plain stand-in for the xxl-job admin server (the scheduling center that commands executors) for
com.lorrorix.xxljob's @XxlJob("modularityJobHandler"): it does what the admin's "run once" does for one BEAN job.
It posts a trigger to the executor's /run (the JSON of xxl-job-core 2.4.0's TriggerParam, glueType BEAN),
then polls the executor's /log (LogParam: logDateTim, logId, fromLineNum) and prints the job log until the
executor writes the job's end line ("xxl-job job execute end(...)"), like the admin's log page.

Usage: python3 stubs/xxljob-admin/trigger.py [executor=http://127.0.0.1:9999] [handler=modularityJobHandler]
                                             [param=''] [access-token]
  e.g. python3 stubs/xxljob-admin/trigger.py http://127.0.0.1:9999 modularityJobHandler \
           '{"projectId":1,"code":"demo","params":{},"headers":{}}'
Exit code: 0 when the job ended with handleCode=200, 1 when it failed or the executor refused the trigger,
2 when no end line came within 60 s (XXL_TRIGGER_TIMEOUT seconds).
"""
import json
import os
import re
import sys
import time
import urllib.request


def post(address, uri, body, token):
    request = urllib.request.Request(address.rstrip("/") + uri, data=json.dumps(body).encode("utf-8"),
                                     headers={"Content-Type": "application/json;charset=UTF-8"})
    if token:
        request.add_header("XXL-JOB-ACCESS-TOKEN", token)
    with urllib.request.urlopen(request, timeout=10) as response:
        return json.loads(response.read().decode("utf-8"))


def main(args):
    address = args[0] if len(args) > 0 else "http://127.0.0.1:9999"
    handler = args[1] if len(args) > 1 else "modularityJobHandler"
    param = args[2] if len(args) > 2 else ""
    token = args[3] if len(args) > 3 else None
    now = int(time.time() * 1000)
    trigger = {
        "jobId": 1,
        "executorHandler": handler,
        "executorParams": param,
        "executorBlockStrategy": "SERIAL_EXECUTION",
        "executorTimeout": 0,
        "logId": now,  # the executor names the log file after it: one per trigger
        "logDateTime": now,
        "glueType": "BEAN",
        "glueSource": None,
        "glueUpdatetime": now,
        "broadcastIndex": 0,
        "broadcastTotal": 1,
    }
    result = post(address, "/run", trigger, token)
    print("trigger %s -> code=%s msg=%s" % (handler, result.get("code"), result.get("msg")), flush=True)
    if result.get("code") != 200:
        return 1

    deadline = time.time() + float(os.environ.get("XXL_TRIGGER_TIMEOUT", "60"))
    from_line = 1
    log = ""
    while time.time() < deadline:
        result = post(address, "/log", {"logDateTim": now, "logId": now, "fromLineNum": from_line}, token)
        content = result.get("content") or {}
        # lines read (a log file not written yet answers toLineNum 0 with a "not exists" message)
        if result.get("code") == 200 and (content.get("toLineNum") or 0) >= from_line:
            print(content["logContent"], end="", flush=True)
            log += content["logContent"]
            from_line = content["toLineNum"] + 1
        if "xxl-job job execute end(" in log:
            code = re.search(r"handleCode=(\d+)", log)
            return 0 if code and code.group(1) == "200" else 1
        time.sleep(0.5)
    print("no end of the job log within the time limit", file=sys.stderr)
    return 2


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
