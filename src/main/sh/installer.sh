#!/bin/sh
# Installer launcher: the installer jar is appended to this file, so that it runs on its own.
INSTALLER_SCRIPT_NAME=$(basename "$0")
export INSTALLER_SCRIPT_NAME
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Dinstaller.script.home="$(cd "$(dirname "$0")" && pwd)" -jar "$0" "$@"
