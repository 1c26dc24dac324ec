#!/usr/bin/env bash
# Runs a command while the stand-in for the app's remote server (MangaServer.java) listens on localhost:8765,
# then stops the server and exits with the command's exit code. From the repo root:
#   bash stubs/server/with-server.sh mvn -B test
cd "$(dirname "$0")/../.." || exit 1
PORT=8765
if (exec 3<>"/dev/tcp/localhost/$PORT") 2>/dev/null; then
	echo "with-server: port $PORT is already in use" >&2
	exit 1
fi

java stubs/server/MangaServer.java >&2 &
SERVER=$!
trap 'kill "$SERVER" 2>/dev/null; wait "$SERVER" 2>/dev/null' EXIT

# Bounded wait (about 60 s) until the port accepts connections; give up if the server process died.
for _ in $(seq 1 120); do
	kill -0 "$SERVER" 2>/dev/null || { echo "with-server: the server did not start (port $PORT in use?)" >&2; exit 1; }
	(exec 3<>"/dev/tcp/localhost/$PORT") 2>/dev/null && break
	sleep 0.5
done
(exec 3<>"/dev/tcp/localhost/$PORT") 2>/dev/null || { echo "with-server: no answer on port $PORT" >&2; exit 1; }

"$@"
STATUS=$?
exit "$STATUS"
