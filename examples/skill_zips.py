"""Writes the skill packages examples/workspace-calls.json installs: /tmp/weather-skill.zip (a skill) and
/tmp/escape-skill.zip (a path outside the skills folder, which the app refuses)."""
import zipfile

with zipfile.ZipFile("/tmp/weather-skill.zip", "w") as z:
    z.writestr("weather/SKILL.md", "---\nname: weather\ndescription: Daily forecast for a city\ntags: [weather, daily]\n---\n"
               "Read the forecast with scripts/forecast.sh and summarise it.\n")
    z.writestr("weather/scripts/forecast.sh", "#!/bin/sh\necho sunny\n")
with zipfile.ZipFile("/tmp/escape-skill.zip", "w") as z:
    z.writestr("../outside/SKILL.md", "---\nname: escape\n---\n")
