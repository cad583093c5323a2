#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aar, links
# the app's resources with theirs through Debian's aapt2 into target/resources.ap_, writes R for the
# app and for the libraries that read their own R, and tells Robolectric where the table lies.
set -e
T=$PWD/target
PKG=com.pelvarex.atvdownloader
rm -rf "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/flat" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

overlays=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  case $name in
    monitor-*|espresso-*) classes=$T/test-classes ;;
    *) classes=$T/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
    overlays+=(-R "$T/flat/$name.zip")
  fi
done
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"

# androidx.core's R stands in src/: each resource that it names keeps its id in the table.
awk -v pkg=$PKG '
  /static final class/ { type = $5 }
  /static final int [A-Za-z0-9_]+ = [0-9]+;/ && type != "styleable" {
    name = $5; if (type == "style") gsub("_", ".", name)
    printf "%s:%s/%s = 0x%08x\n", pkg, type, name, $7 + 0 }
' src/main/java/androidx/core/R.java > "$T/stable-ids.txt"

aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay --stable-ids "$T/stable-ids.txt" \
  --java "$T/generated-sources/r" \
  --extra-packages androidx.appcompat:com.google.android.exoplayer2.ui \
  -o "$T/resources.ap_" "$T/flat/app.zip" "${overlays[@]}"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOF
