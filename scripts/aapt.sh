#!/bin/sh
# Unpacks the .aar files that Maven copied to target/aar (classes.jar onto the classpath) and makes
# R.java, the resource apk and Robolectric's test_config.properties with Debian's aapt.
# Usage (from Maven, in generate-sources): sh scripts/aapt.sh <path to the JDK's jar tool>
set -e
JAR="$1"
T="$PWD/target"
unpack() { # $1 aar folder, $2 class folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && "$JAR" xf "$aar")
        [ -f "$dir/classes.jar" ] && (cd "$2" && "$JAR" xf "$dir/classes.jar")
    done
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

RES="-S src/main/res"
PACKAGES=""
for dir in "$T"/aar/main/*/; do
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither android:lStar (API 31) nor <id name=.../>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/"android:lStar"/"android_lStar" format="float"/' \
            -e 's/<id name=/<item type="id" name=/g' {} +
        RES="$RES -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        PACKAGES="$PACKAGES${PACKAGES:+:}$package"
    fi
done
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
    ${PACKAGES:+--extra-packages $PACKAGES} \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=org.garvivo.android.inuharikostamp
PROPS
