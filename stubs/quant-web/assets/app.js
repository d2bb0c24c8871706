// Stand-in for the remote quant server's script: asks the app to refresh its cached shell.
if (window.AndroidShell) window.AndroidShell.refreshShell(location.origin, "remote_shell.html");
