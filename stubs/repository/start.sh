#!/bin/sh
# Stand-in for the fix repository server. It serves, over HTTP on 127.0.0.1 and the port given:
#   bootstrap/UpdateManagerBootstrap.sh  the Update Manager bootstrapper (UpdateManagerBootstrap.sh
#                                        with the Update Manager stand-in UpdateManager.java appended)
#   fixes.list                           a fix a line: id, version, size in bytes, display name (tabs)
#   fixes/<id>_<version>.zip             each folder under fixes/ zipped
# Usage: sh stubs/repository/start.sh PORT
here=$(cd "$(dirname "$0")" && pwd)
served=$(mktemp -d)
mkdir -p "$served/bootstrap" "$served/fixes"
cat "$here/UpdateManagerBootstrap.sh" "$here/UpdateManager.java" > "$served/bootstrap/UpdateManagerBootstrap.sh"
cp "$here/fixes.list" "$served/fixes.list"
for fix in "$here"/fixes/*/; do
    (cd "$fix" && python3 -m zipfile -c "$served/fixes/$(basename "$fix").zip" .) || exit 1
done
cd "$served" && exec python3 -m http.server --bind 127.0.0.1 "${1:?Usage: start.sh PORT}"
