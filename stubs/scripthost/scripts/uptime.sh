# Shows how long the device has been running
uptime
