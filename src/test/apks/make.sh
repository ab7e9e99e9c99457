#!/bin/bash
# Run by Maven before the tests: builds two small signed APKs for the scan tests,
# target/test-apks/clean.apk (com.example.clean, version 1) and flagged.apk (com.example.flagged,
# version 3), both signed with a key made here (target/test-apks/test.jks, alias test).
set -e
O=target/test-apks
rm -rf $O; mkdir -p $O
keytool -genkeypair -keystore $O/test.jks -storepass testpass -keypass testpass -alias test \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Guard Test" >/dev/null 2>&1
for spec in "clean com.example.clean 1" "flagged com.example.flagged 3"; do
  set -- $spec
  mkdir -p $O/$1
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%s" android:versionName="%s.0"><application android:label="%s"/></manifest>\n' \
    "$2" "$3" "$3" "$1" > $O/$1/AndroidManifest.xml
  aapt package -f -M $O/$1/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F $O/$1.apk
  jarsigner -keystore $O/test.jks -storepass testpass -sigalg SHA256withRSA -digestalg SHA-256 $O/$1.apk test >/dev/null
done
