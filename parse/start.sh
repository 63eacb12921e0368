#!/usr/bin/env bash
# Starts a throw-away PostgreSQL cluster and the Parse server (server.js) on 127.0.0.1, in the
# background, and waits until the server answers and has created its classes. stop.sh stops both.
# Settings (environment): PARSE_PORT (1337), PARSE_PG_PORT (5433), PARSE_RUN_DIR
# (/tmp/calvaza-parse: database, logs, pid), PARSE_APP_ID, PARSE_CLIENT_KEY, PARSE_MASTER_KEY.
set -euo pipefail
cd "$(dirname "$0")"
RUN_DIR=${PARSE_RUN_DIR:-/tmp/calvaza-parse}
PG_PORT=${PARSE_PG_PORT:-5433}
export PARSE_PORT=${PARSE_PORT:-1337}
export PARSE_DATABASE_URI="postgres://postgres@127.0.0.1:$PG_PORT/parse"
export PARSE_SERVER_LOGS_FOLDER="$RUN_DIR/logs"

./stop.sh >/dev/null 2>&1 || true
if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
    apt-get install -y postgresql
fi
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
# PostgreSQL does not run as root; the Debian package adds the postgres user.
AS=()
if [ "$(id -u)" = 0 ]; then
    AS=(runuser -u postgres --)
fi

rm -rf "$RUN_DIR"
mkdir -p "$RUN_DIR/pg"
[ "$(id -u)" = 0 ] && chown postgres "$RUN_DIR/pg"
"${AS[@]}" "$PG_BIN/initdb" -D "$RUN_DIR/pg" -U postgres -A trust --no-sync >"$RUN_DIR/initdb.log"
"${AS[@]}" "$PG_BIN/pg_ctl" -D "$RUN_DIR/pg" -l "$RUN_DIR/pg/postgres.log" -w \
    -o "-p $PG_PORT -k $RUN_DIR/pg -c listen_addresses=127.0.0.1" start >/dev/null
"${AS[@]}" "$PG_BIN/createdb" -h 127.0.0.1 -p "$PG_PORT" -U postgres parse

if [ ! -d node_modules/parse-server ]; then
    npm ci --no-audit --no-fund
fi
nohup node server.js >"$RUN_DIR/server.log" 2>&1 &
echo $! >"$RUN_DIR/server.pid"

for _ in $(seq 120); do
    if curl -sf "http://127.0.0.1:$PARSE_PORT/parse/health" >/dev/null && grep -q 'classes ready' "$RUN_DIR/server.log"; then
        echo "Parse server on http://127.0.0.1:$PARSE_PORT/parse"
        exit 0
    fi
    if ! kill -0 "$(cat "$RUN_DIR/server.pid")" 2>/dev/null; then
        break
    fi
    sleep 1
done
echo "Parse server did not start; log follows" >&2
cat "$RUN_DIR/server.log" >&2
exit 1
