#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar-main and aar-test:
# unpacks their classes onto the class paths, packages the app's, stubs/' and the AARs'
# resources into one resource APK with Debian's aapt, generates the R classes, and tells
# Robolectric where the manifest and the APK are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=com.pellafen.shared:com.google.android.libraries.places
for aar in "$t"/aar-main/*.aar "$t"/aar-test/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  classes=$t/classes
  [[ $aar == */aar-test/* ]] && classes=$t/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$classes"
  if [[ $aar == */aar-main/* && -d $d/res ]]; then
    # aapt 10 refuses <id name="x"/>.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.pellafen.flood
EOF
