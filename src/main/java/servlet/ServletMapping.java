package servlet;

import org.simpleframework.http.core.Container;

/**
 * Binds a servlet class to the request name that reaches it ("/FileListServlet?dir=...").
 */
public class ServletMapping {
    private final String name;
    private final Class<? extends Container> servletClass;

    public ServletMapping(String name, Class<? extends Container> servletClass) {
        this.name = name;
        this.servletClass = servletClass;
    }

    public String getName() {
        return name;
    }

    /** A new instance of the servlet for one request. */
    public Container newServlet() throws ReflectiveOperationException {
        return servletClass.getDeclaredConstructor().newInstance();
    }
}
