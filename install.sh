#!/bin/bash
# Installs the macro and Dialog1 into a LibreOffice user profile; close LibreOffice first.
set -e
cd "$(dirname "$0")"
profile=${1:-$HOME/.config/libreoffice/4}
mkdir -p "$profile"
profile=$(cd "$profile" && pwd)
[ -d "$profile/user" ] || soffice --headless --terminate_after_init "-env:UserInstallation=file://$profile"
scripts=$profile/user/Scripts/java/TreeTest
mkdir -p "$scripts"
cp src/main/office/Scripts/java/TreeTest/parcel-descriptor.xml "$scripts/"
jar cf "$scripts/TreeTest.jar" -C target/classes .
basic=$profile/user/basic/Standard
cp src/main/office/basic/Standard/Dialog1.xdl "$basic/"
grep -q '"Dialog1"' "$basic/dialog.xlb" ||
    sed -i -e '/<library:library /s|/>$|>\n</library:library>|' -e 's|</library:library>|<library:element library:name="Dialog1"/>\n&|' "$basic/dialog.xlb"
