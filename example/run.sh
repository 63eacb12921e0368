#!/usr/bin/env bash
# The README's example: starts the Parse server (parse/start.sh) and the map cloud stand-in with the
# sample building, adds an App row and the sample project to the server as its admin would, runs
# SampleApp.java on Robolectric, and stops both servers. Needs what .ci/run installs.
# Settings (environment): MAP_CLOUD_PORT (8090) and parse/start.sh's.
set -euo pipefail
cd "$(dirname "$0")/.."
CLOUD_PORT=${MAP_CLOUD_PORT:-8090}
PARSE="http://127.0.0.1:${PARSE_PORT:-1337}/parse"
trap 'kill $CLOUD 2>/dev/null; bash parse/stop.sh >/dev/null' EXIT
java stubs/mapcloud/MapCloudServer.java stubs/mapcloud/buildings "$CLOUD_PORT" &
CLOUD=$!
bash parse/start.sh

create() {
    curl -sf -X POST -H "X-Parse-Application-Id: ${PARSE_APP_ID:-calvaza-app}" \
        -H "X-Parse-Master-Key: ${PARSE_MASTER_KEY:-calvaza-master}" -H 'Content-Type: application/json' \
        -d "$2" "$PARSE/classes/$1" | python3 -c 'import json, sys; print(json.load(sys.stdin)["objectId"])'
}
export EXAMPLE_PROJECT_ID=$(create MappingProject '{"name": "Sample Mall", "visible": true, "isDebug": false,
    "buildingId": "sample-mall", "token": "sample-token", "gpsFloorlayer": "1", "floorName": "2"}')
export EXAMPLE_APP_KEY=$(create App '{"name": "example app", "projects": {"__op": "AddRelation",
    "objects": [{"__type": "Pointer", "className": "MappingProject", "objectId": "'"$EXAMPLE_PROJECT_ID"'"}]}}')
export MAP_CLOUD_URL="http://127.0.0.1:$CLOUD_PORT"
curl -sf --retry 20 --retry-connrefused --retry-delay 1 "$MAP_CLOUD_URL/buildings/sample-mall/info?token=sample-token" >/dev/null
mvn -B -q -Dstyle.color=never test -Dtest=SampleApp -Dsurefire.printSummary=false
