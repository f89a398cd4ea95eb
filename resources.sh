#!/usr/bin/env bash
# Does what Android's build does before javac: puts each AAR's classes on the class path
# (target/classes) and packages the app's resources and assets with the libraries' into
# target/resources.apk, with R.java for the app and for every library that has resources.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r aar-unpacked
res=(-S ../src/main/res) packages=()
for aar in aar/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d classes
        done
        rm -rf classes/META-INF
    fi
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.apk 2> >(grep -v "libpng warning" >&2)
