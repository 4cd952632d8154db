#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in score and billing server on 127.0.0.1:$PORT, and opens
# the MIDlet in the MicroEmulator window with the JVM's HTTP proxy pointed at the stand-in.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8765}
mvn -q -B package -DskipTests
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" StandInServer "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" \
	org.microemu.app.Main --resizableDevice 128 128 --appclassloader system Hero_N40
