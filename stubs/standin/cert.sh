#!/usr/bin/env bash
# Stand-in TLS for the outside servers that tests and the example run on this machine: one
# self-signed certificate for every host name in stubs/hosts, kept in target/standin.p12. The test
# JVM trusts it (javax.net.ssl.trustStore in surefire's argLine) and LocalServer serves with it.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/standin.p12
san=$(awk '!/^#/ && NF > 1 { printf "%sdns:%s", (n++ ? "," : ""), $2 }' stubs/hosts)
if [ -f "$out" ] && [ "$(cat target/standin.san 2>/dev/null)" = "$san" ]; then exit 0; fi
mkdir -p target; rm -f "$out"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext "san=$san" -keystore "$out" -storetype PKCS12 -storepass standin -keypass standin -noprompt
echo "$san" > target/standin.san
