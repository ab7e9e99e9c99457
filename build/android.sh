#!/bin/bash
# Run by Maven before compiling: unpacks the AARs' classes, links app and AAR resources with aapt
# (R.java and the resource package Robolectric reads), compiles the .aidl files and builds the JNI
# stand-ins under stubs/.
set -e
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/generated-sources/aidl $T/native
S=(); P=()
for a in $T/aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  # the .kotlin_module files are kept: Kotlin finds top-level functions (core-ktx's edit {}) through them
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*.version' 2>/dev/null || true
  # aapt1 reads ids only in the <item type="id"> form
  [ -d "$d/res" ] && S+=(-S "$d/res") && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && P+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -I $FW -J $T/generated-sources/r -F $T/resources.ap_
# The manifest's permissions make aapt write a Manifest class too; src/main/java holds the app's own.
rm -f $T/generated-sources/r/com/miui/guardprovider/Manifest.java
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.miui.guardprovider\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties

# A declaration beside a hand-written binder class in src/main/java (IWifiDetectObserver) is read, not compiled.
find src/main/aidl -name '*.aidl' | while read -r f; do
  r=${f#src/main/aidl/}; [ -f "src/main/java/${r%.aidl}.java" ] && continue
  aidl --lang=java -I src/main/aidl -o $T/generated-sources/aidl "$f"
done

JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in $(find stubs -name '*.c' 2>/dev/null); do
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/lib$(basename "${c%.c}").so" "$c"
done
