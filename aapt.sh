#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt (run by Maven at generate-sources): unpacks each AAR
# that Maven copied to target/aars, puts its classes into target/classes, writes the resource apk
# that Robolectric reads, the R classes of the AARs' packages, and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
generated=$target/generated-sources/r
res=(-S src/main/res)
packages=()
mkdir -p "$target/classes"
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # This aapt reads <item type="id" name="x"/> but not <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
rm -rf "$generated"
mkdir -p "$generated"
aapt package -f -m --auto-add-overlay -J "$generated" -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.apk"
# The app's own R is the hand-written src/main/java/com/valmevia/xman/wear/R.java.
rm "$generated/com/valmevia/xman/wear/R.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.apk
android_custom_package=com.valmevia.xman.wear
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPERTIES
