// Stand-in Jira: takes the user of each request from HTTP Basic auth (no header: anonymous; wrong password: 401)
// and holds the user and the request for the request's thread.
package standin.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import standin.Host;
import standin.jira.InMemoryJira;

public class AuthFilter implements Filter {
    @Override public void init(FilterConfig config) { }
    @Override public void destroy() { }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        Object user = null;
        String header = request.getHeader("Authorization");
        // Only HTTP Basic credentials are read; Jira also authenticates requests by session
        // cookie, OAuth and tokens, and those are not handled here.
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair;
            try { pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8); }
            catch (IllegalArgumentException e) { pair = ""; }
            int colon = pair.indexOf(':');
            user = colon < 0 ? null : InMemoryJira.authenticate(pair.substring(0, colon), pair.substring(colon + 1));
            if (user == null) {
                HttpServletResponse response = (HttpServletResponse) resp;
                response.setHeader("WWW-Authenticate", "Basic realm=\"Stand-in Jira\"");
                response.sendError(401, "Wrong user name or password");
                return;
            }
        }
        Host.setUser(user);
        Host.setRequest(request);
        try {
            chain.doFilter(req, resp);
        } finally {
            Host.setUser(null);
            Host.setRequest(null);
        }
    }
}
