#!/bin/sh
# Starts the dedicated server of this folder with GameData/Config/dedicated_cfg.txt; its console
# goes to ConsoleLog.txt.
cd "$(dirname "$0")"
exec ./TrackmaniaServer /dedicated_cfg=dedicated_cfg.txt /nodaemon > ConsoleLog.txt 2>&1
