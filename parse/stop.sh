#!/usr/bin/env bash
# Stops the Parse server and the PostgreSQL cluster that start.sh started.
set -uo pipefail
RUN_DIR=${PARSE_RUN_DIR:-/tmp/calvaza-parse}
if [ -f "$RUN_DIR/server.pid" ]; then
    PID=$(cat "$RUN_DIR/server.pid")
    kill "$PID" 2>/dev/null
    for _ in $(seq 20); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 0.5
    done
    rm -f "$RUN_DIR/server.pid"
fi
if [ -f "$RUN_DIR/pg/postmaster.pid" ]; then
    PG_BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
    if [ "$(id -u)" = 0 ]; then
        runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$RUN_DIR/pg" -m fast -w stop
    else
        "$PG_BIN/pg_ctl" -D "$RUN_DIR/pg" -m fast -w stop
    fi
fi
