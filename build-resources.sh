#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied to TARGET/aar: their classes go to TARGET/classes, their
# resources to Debian's aapt beside the app's. aapt writes TARGET/app.apk (read by Robolectric) and the
# R classes that the libraries load; the first commit's own two R classes stay, so aapt's are dropped.
set -euo pipefail
cd "$(dirname "$0")"
target=$1
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/generated-sources/r"
resources=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir/libs/repackaged.jar"; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads ids only as <item type="id"/>, and framework-res 29 has no android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        resources+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.apk" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -rf "$target/generated-sources/r/au" "$target/generated-sources/r/androidx/fragment"
