#!/bin/bash
# Called by Maven (exec-maven-plugin, generate-sources) from the project root, after the AARs
# are copied into target/aar. Puts the AARs' classes into target/classes, makes the R classes
# of the app and of each library with Debian's aapt, and writes the test_config.properties
# through which Robolectric finds the resource apk and the manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
classes=$target/classes
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$classes" "$target/r" "$classes/com/android/tools"

resource_dirs=()
packages=()
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}/
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
        # Debian's aapt knows no <id> tag (written as <item type="id">) and no android:lStar.
        find "$aar"res -path '*/values*/*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr name="android:lStar"\s*\/>//g' {} +
        resource_dirs+=(-S "$aar"res)
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
    [ -n "$package" ] && [ -f "$aar"R.txt ] && packages+=("$package")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${resource_dirs[@]}" \
    --extra-packages "$extra" -I "$framework" \
    -J "$target/r" -F "$target/resources.ap_"
javac -nowarn -d "$classes" $(find "$target/r" -name R.java)

cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example
PROPS
