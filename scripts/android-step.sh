#!/usr/bin/env bash
# Unpacks the AARs into the class paths, makes the R classes with Debian's aapt and the resource
# package that Robolectric loads. Run by Maven in the initialize phase.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
stamp=$t/android-step.stamp
if [ -f "$stamp" ] && [ -z "$(find "$root/src/main/AndroidManifest.xml" "$root/src/main/res" "$t/aar" -newer "$stamp" | head -1)" ]; then
  exit 0
fi
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/aar-x" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=()
pkgs=()
for scope in main test; do
  dest=$t/classes
  [ "$scope" = test ] && dest=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      # exit code 11: an exclude matched nothing
      unzip -qq -o "$jar" -x META-INF/MANIFEST.MF module-info.class 'META-INF/versions/*' -d "$dest" 2>/dev/null || [ $? -eq 11 ]
    done
    if [ -d "$d/res" ]; then
      # Debian's aapt is API 29: no lStar, no aapt2 <id/> shorthand
      find "$d/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
      res+=(-S "$d/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  done
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F "$t/resources.ap_"
javac --release 17 -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.quatemex.kids
PROPS
touch "$stamp"
