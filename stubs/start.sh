#!/usr/bin/env bash
# Starts the server with its stand-ins: a socat pseudo-terminal pair (/tmp/ttyRF0 for the server,
# /tmp/ttyRF1 for the RF coprocessor stand-in), the key server stand-in on 127.0.0.1:8181 and
# the coprocessor stand-in, then the server in the foreground. Stops the stand-ins on exit.
#
# Usage: stubs/start.sh [server properties file, default conf/localserver.properties]
# Environment (optional): RF_SERVER_PTY, RF_STANDIN_PTY, RF_STANDIN_STATE (device state directory,
# default /tmp/rf-standin-state), KEYSERVER_PORT, RF_RUN_DIR (fifo and logs, default /tmp),
# RF_STANDIN_CONTROL_PORT (TCP control port of the coprocessor stand-in).
# Drive the simulated devices with e.g.  echo "pair switch" > /tmp/rf-standin.in
# and read their output in /tmp/rf-standin.log (see stubs/README.md for the typed lines).
set -eu
cd "$(dirname "$0")/.."

PROPERTIES=${1:-conf/localserver.properties}
SERVER_PTY=${RF_SERVER_PTY:-/tmp/ttyRF0}
STANDIN_PTY=${RF_STANDIN_PTY:-/tmp/ttyRF1}
STATE_DIR=${RF_STANDIN_STATE:-/tmp/rf-standin-state}
KEYSERVER_PORT=${KEYSERVER_PORT:-8181}
RUN_DIR=${RF_RUN_DIR:-/tmp} # fifo and logs
FIFO=$RUN_DIR/rf-standin.in
RF_LOG=$RUN_DIR/rf-standin.log
KS_LOG=$RUN_DIR/keyserver-standin.log
SOCAT_LOG=$RUN_DIR/rf-socat.log

command -v socat >/dev/null || { echo "socat is missing (apt-get install -y socat)" >&2; exit 1; }
if [ ! -d target/classes ] || [ ! -f target/classpath.txt ]; then
	mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi

PIDS=()
cleanup() {
	for pid in "${PIDS[@]}"; do
		kill "$pid" 2>/dev/null || true
	done
	rm -f "$FIFO"
}
trap cleanup EXIT
trap 'exit 130' INT TERM

# waits until the file $1 contains $2, for at most 60 s
wait_for() {
	for _ in $(seq 120); do
		grep -q "$2" "$1" 2>/dev/null && return 0
		sleep 0.5
	done
	echo "timed out waiting for '$2' in $1" >&2
	exit 1
}

socat -d -d pty,raw,echo=0,link="$SERVER_PTY" pty,raw,echo=0,link="$STANDIN_PTY" 2>"$SOCAT_LOG" &
PIDS+=($!)
wait_for "$SOCAT_LOG" "starting data transfer loop"

java stubs/KeyServerStandIn.java "$KEYSERVER_PORT" >"$KS_LOG" 2>&1 &
PIDS+=($!)

rm -f "$FIFO"
mkfifo "$FIFO"
exec 3<>"$FIFO" # keeps the fifo open, so the stand-in never reads end of input
java stubs/RfCoprocessorStandIn.java "$STANDIN_PTY" "$STATE_DIR" <"$FIFO" >"$RF_LOG" 2>&1 &
PIDS+=($!)

wait_for "$KS_LOG" "listening"
wait_for "$RF_LOG" "ready"
echo "stand-ins running: coprocessor log $RF_LOG (commands: echo ... > $FIFO), key server log $KS_LOG"

java -cp "target/classes:$(cat target/classpath.txt)" de.eq3.cbcs.server.local.LocalServer "$PROPERTIES"
