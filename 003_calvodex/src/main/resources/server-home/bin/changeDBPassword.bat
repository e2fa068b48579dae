#!/bin/sh
# Stand-in for the install's host script bin/changeDBPassword.bat (not in the first commit), run by DBUserPasswordHandler
# as: changeDBPassword.bat -U <user> -p <old password> -P <new password>. It logs in to this install's PostgreSQL (host,
# port and database of conf/database_params.conf) as that user with the old password and sets the new one. Where
# database_params.conf holds this user's password (password of its username; superuser_pass of postgres), the new one is
# written there, so the program still connects.
cd "$(dirname "$0")/.." || exit 1
while [ $# -gt 1 ]; do
  case "$1" in -U) U=$2 ;; -p) OLD=$2 ;; -P) NEW=$2 ;; esac
  shift 2
done
CONF=conf/database_params.conf
HPD=$(sed -n 's|^url=jdbc:postgresql://\([^?]*\).*|\1|p' $CONF)
HP=${HPD%%/*}; HOST=${HP%%:*}; PORT=${HP#*:}; [ "$PORT" = "$HP" ] && PORT=5432
echo "ALTER USER :\"u\" PASSWORD :'pw'" | PGPASSWORD="$OLD" psql -q -v ON_ERROR_STOP=1 -h "$HOST" -p "$PORT" -d "${HPD#*/}" -U "$U" -v u="$U" -v pw="$NEW" || exit 1
[ "$(sed -n 's/^username=//p' $CONF)" = "$U" ] && sed -i "s|^password=.*|password=$NEW|" $CONF
[ "$U" = postgres ] && sed -i "s|^superuser_pass=.*|superuser_pass=$NEW|" $CONF
exit 0
