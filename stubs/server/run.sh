#!/usr/bin/env bash
# Runs a command with the agency-server stand-in (Server.java) up on 127.0.0.1:80 and :443.
# Makes the stand-in's self-signed certificate and the trust store the app's JVM reads, if missing,
# starts the stand-in, waits until it answers, runs the command and stops the stand-in.
set -u
here=$(cd "$(dirname "$0")" && pwd)
ssl="$here/../../target/stand-in"
if [ ! -f "$ssl/trust.p12" ]; then
  mkdir -p "$ssl"
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
    -ext SAN=dns:api.example,dns:fieldagent.example,dns:portal.example,dns:reports-api.example \
    -keystore "$ssl/server.p12" -storetype PKCS12 -storepass changeit -noprompt || exit 1
  keytool -exportcert -alias stand-in -keystore "$ssl/server.p12" -storepass changeit -file "$ssl/server.cer" || exit 1
  keytool -importcert -alias stand-in -file "$ssl/server.cer" -keystore "$ssl/trust.p12" -storetype PKCS12 \
    -storepass changeit -noprompt || exit 1
fi
java "$here/Server.java" "$here/data.txt" "$ssl/server.p12" changeit > "$ssl/server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
for i in $(seq 150); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $pid 2>/dev/null || { cat "$ssl/server.log"; echo "the server stand-in did not start"; exit 1; }
  sleep 0.2
done
"$@"
