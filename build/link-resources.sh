#!/usr/bin/env bash
# Build step (generate-sources): puts the classes of the AARs that Maven copied to target/aars on
# the class paths and links the app's resources with theirs by aapt2, giving R.java for every
# package and target/resources.ap_ for Robolectric.
#   $1  the framework-res.apk to link against
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
rm -rf "$t/aar" "$t/aapt" "$t/generated-sources/r" "$t/test-aar-classes"
mkdir -p "$t/aar" "$t/aapt" "$t/generated-sources/r" "$t/classes" "$t/test-aar-classes" "$t/aapt2/bin"

# aapt2 is an x86_64 binary; Debian's qemu-user runs it on Arm and x86 alike.
unzip -oq "$t/aapt2/aapt2.jar" aapt2 -d "$t/aapt2/bin"
chmod +x "$t/aapt2/bin/aapt2"
aapt2() {
    qemu-x86_64 -L /usr/x86_64-linux-gnu -E LD_LIBRARY_PATH=/usr/x86_64-linux-gnu/lib "$t/aapt2/bin/aapt2" "$@"
}

packages=()
overlays=()
for aar in "$t"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    unzip -oq "$aar" -d "$dir"
    classes="$t/classes"
    if [ "$scope" = test ]; then classes="$t/test-aar-classes"; fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -oq "$jar" -d "$classes"; fi
    done
    [ "$scope" = test ] && continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$t/aapt/$name.zip"
        overlays+=(-R "$t/aapt/$name.zip")
    fi
done

aapt2 compile --dir src/main/res -o "$t/aapt/app.zip"

# These anim ids keep the values that the code first passed as literals.
cat > "$t/aapt/stable-ids.txt" <<IDS
com.ixmenex.valetez:anim/slide_in_up = 0x7f010010
com.ixmenex.valetez:anim/open_from_bottom = 0x7f010011
com.ixmenex.valetez:anim/exit_to_bottom = 0x7f010012
com.ixmenex.valetez:anim/slide_out_up = 0x7f010013
com.ixmenex.valetez:anim/slide_out_down = 0x7f010014
com.ixmenex.valetez:anim/close_from_top = 0x7f010015
IDS

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.ixmenex.valetez$' | paste -sd: -)
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml \
    "${overlays[@]}" -R "$t/aapt/app.zip" --auto-add-overlay \
    -A src/main/assets \
    --java "$t/generated-sources/r" --extra-packages "$extra" \
    --stable-ids "$t/aapt/stable-ids.txt" \
    -o "$t/resources.ap_"
