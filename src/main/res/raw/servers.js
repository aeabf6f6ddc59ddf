{"Version": "1.0",
 "Servers": [
  {"Name": "Local Premium 1", "Category": "PREMIUM", "IP": "127.0.0.1", "Port": "1194", "SSHPort": "22", "SSLPort": "443",
   "ProxySettings": {"Squid": "127.0.0.1", "Port": "8080"}},
  {"Name": "Local Premium 2", "Category": "PREMIUM", "IP": "127.0.0.2", "Port": "1194", "SSHPort": "22", "SSLPort": "443",
   "ProxySettings": {"Squid": "127.0.0.2", "Port": "8080"}},
  {"Name": "Local VIP", "Category": "VIP", "IP": "127.0.0.3", "Port": "1194", "SSHPort": "22", "SSLPort": "443",
   "ProxySettings": {"Squid": "127.0.0.3", "Port": "8080"}},
  {"Name": "Local Private", "Category": "PRIVATE", "IP": "127.0.0.4", "Port": "1194", "SSHPort": "22", "SSLPort": "443",
   "ProxySettings": {"Squid": "127.0.0.4", "Port": "8080"}}],
 "Networks": [
  {"Name": "Direct", "Payload": "CONNECT [host_port] HTTP/1.1[crlf]Host: [host][crlf][crlf]"},
  {"Name": "Keep-Alive", "Payload": "CONNECT [host_port] HTTP/1.1[crlf]Host: [host][crlf]Connection: Keep-Alive[crlf][crlf]"}],
 "SSLNetworks": [
  {"Name": "Local TLS", "SNIHost": "localhost"},
  {"Name": "Example TLS", "SNIHost": "www.example.com"}]}
