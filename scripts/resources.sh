#!/usr/bin/env bash
# Packages the app's resources with Debian's aapt, run by Maven in generate-sources from the
# project's folder. It unpacks the AARs that Maven copied to target/aar, puts their classes into
# target/classes, writes target/resources.apk and the R classes of the libraries, and tells
# Robolectric where the app is (com/android/tools/test_config.properties).
set -euo pipefail
out=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar-x" "$out/generated-sources/r" "$out/lstar"
mkdir -p "$out/aar-x" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"

# Robolectric's own AARs (androidx.test) go to the test classes.
for aar in "$out"/aar-test/*.aar; do
    unzip -qo -p "$aar" classes.jar > "$out/aar-x/test.jar"
    unzip -qo "$out/aar-x/test.jar" -d "$out/test-classes"
done

res=(-S src/main/res)
packages=()
for aar in "$out"/aar/*.aar; do
    dir=$out/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    [ -d "$dir/res" ] || continue
    # aapt v1 knows no <id name=…/> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # These two R classes are committed under src/main/java.
    case $package in androidx.fragment|androidx.lifecycle.runtime) ;; *) packages+=("$package") ;; esac
done

# framework-res.apk is API 29; androidx.core declares android:lStar (API 31).
mkdir -p "$out/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$out/lstar/AndroidManifest.xml"
cat > "$out/lstar/res/values/public.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" -I "$framework" -F "$out/lstar/lstar.apk"

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$framework" -I "$out/lstar/lstar.apk" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -m -J "$out/generated-sources/r" -F "$out/resources.apk"
# The app's own R is committed, with the ids that res/values/public.xml gives.
rm "$out/generated-sources/r/com/brisafen/powerswitch/R.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.apk
android_custom_package=com.brisafen.powerswitch
EOF
