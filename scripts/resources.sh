#!/usr/bin/env bash
# Does what Android's Gradle build would for this app, run by Maven (pom.xml) in generate-sources:
# unpacks the AARs' classes, links the app's, Capacitor's and the AARs' resources with aapt into
# the resource APK, writes the R classes of every library package, and tells Robolectric where
# the manifest and the APK are. Also makes the key of the update server stand-in (stubs/).
# Usage: resources.sh CAPACITOR_SRC_MAIN FRAMEWORK_RES_APK
set -euo pipefail
capacitor=$1
framework=$2
t=target
rm -rf "$t/aar-res" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar-res" "$t/assets" "$t/generated-sources/r"

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
  name=$(basename "$aar" .aar)
  case "$aar" in */test-aars/*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
  files=$(unzip -Z1 "$aar")
  for jar in $(grep -E '^(classes\.jar|libs/.*\.jar)$' <<< "$files"); do
    unzip -p "$aar" "$jar" > "$t/aar-res/$name.jar"
    unzip -qo "$t/aar-res/$name.jar" -d "$out"
  done
  [ "$out" = "$t/classes" ] || continue
  if grep -q '^res/.' <<< "$files"; then
    unzip -qo "$aar" 'res/*' -d "$t/aar-res/$name"
    # Debian's aapt reads <item type="id"/> but not the newer <id/> tag.
    find "$t/aar-res/$name/res" -name '*.xml' -path '*/values*' \
      -exec sed -i -E 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' {} +
    # Debian's framework-res (Android 10) has no android:lStar (Android 12): core's
    # ColorStateListItem drops it here and R reads core's own lStar in its place (below).
    sed -i '/<attr name="android:lStar"\/>/d' "$t/aar-res/$name/res/values/values.xml" 2>/dev/null || true
    res_args+=(-S "$t/aar-res/$name/res")
  fi
  if [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ]; then
    pkg=$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -1)
    packages="$packages:$pkg"
  fi
done

cp -r "$capacitor/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$t/assets" -I "$framework" \
  -J "$t/generated-sources/r" --extra-packages "$packages" -F "$t/dalretor.apk"
# For the updater's tests: an APK of another package, as large as the app's.
aapt package -f --auto-add-overlay --rename-manifest-package com.example.other \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" -F "$t/other-package.apk"
find "$t/generated-sources/r" -name R.java -exec sed -i -E \
  's/^( *)public static int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' {} +
# The first commit holds these two R classes; public.xml gives the table their ids.
rm "$t/generated-sources/r/com/dalretor/app/R.java" "$t/generated-sources/r/androidx/coordinatorlayout/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/dalretor.apk
android_custom_package=com.dalretor.app
EOF

[ -f "$t/stub-tls.p12" ] || keytool -genkeypair -alias stub -keyalg RSA -validity 3650 \
  -dname CN=app.updates.example -ext SAN=dns:app.updates.example,dns:app.shellapp.example \
  -keystore "$t/stub-tls.p12" -storetype PKCS12 -storepass stubstub -keypass stubstub 2>/dev/null
