#!/bin/bash
# Run by Maven before the tests: makes the stand-in servers' TLS key and the clients' trust store,
# target/tls/server.p12 (javax.net.ssl.keyStore) and target/tls/truststore.p12
# (javax.net.ssl.trustStore), password "guardtls", for one self-signed certificate naming every
# host in stubs/hosts.
set -e
O=target/tls
[ -f $O/truststore.p12 ] && [ $O/truststore.p12 -nt stubs/hosts ] && exit 0
rm -rf $O; mkdir -p $O
SAN=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", n++ ? "," : "", $i }' stubs/hosts)
keytool -genkeypair -keystore $O/server.p12 -storetype PKCS12 -storepass guardtls -alias server \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Guard stand-in servers" -ext "san=$SAN" >/dev/null 2>&1
keytool -exportcert -keystore $O/server.p12 -storepass guardtls -alias server -file $O/server.crt >/dev/null 2>&1
keytool -importcert -noprompt -keystore $O/truststore.p12 -storetype PKCS12 -storepass guardtls \
  -alias server -file $O/server.crt >/dev/null 2>&1
