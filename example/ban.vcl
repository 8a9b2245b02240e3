vcl 4.1;

backend default none;

sub vcl_recv {
    if (req.method == "BAN" && req.http.X-Ban-Url) {
        ban("req.url ~ " + req.http.X-Ban-Url);
        return (synth(200, "Banned"));
    }
}
