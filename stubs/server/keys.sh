#!/bin/bash
# Run by Maven (generate-test-resources): makes the stand-in's self-signed certificate, whose SAN lists every
# host in stubs/server/hosts, in target/standin/server.jks, and a trust store holding it, target/standin/trust.jks.
set -euo pipefail
cd "$(dirname "$0")/../.."
d=target/standin
mkdir -p "$d"
if [ "$d/trust.jks" -nt stubs/server/hosts ]; then exit 0; fi
rm -f "$d/server.jks" "$d/trust.jks"
san=$(awk '!/^#/ {for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/server/hosts)
keytool -genkeypair -keystore "$d/server.jks" -storetype JKS -storepass standin -keypass standin -alias standin \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in -ext "SAN=$san"
keytool -exportcert -keystore "$d/server.jks" -storepass standin -alias standin -rfc -file "$d/standin.crt"
keytool -importcert -noprompt -keystore "$d/trust.jks" -storetype JKS -storepass standin -alias standin -file "$d/standin.crt"
