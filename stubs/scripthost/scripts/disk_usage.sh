# Shows the free space of the mounted file systems
df -h
