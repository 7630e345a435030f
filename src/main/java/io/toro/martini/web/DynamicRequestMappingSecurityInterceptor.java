/*
 * Enforces Spring Security checks on dynamically registered handlers as a Spring MVC interceptor.
 * preHandle runs the access check for each DynamicHandlerMethod and keeps the returned token in a
 * per-thread slot. afterCompletion takes the token back, finishes the invocation and clears the
 * slot, so both calls must run on the same request thread.
 */
package io.toro.martini.web;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.SecurityMetadataSource;
import org.springframework.security.access.intercept.AbstractSecurityInterceptor;
import org.springframework.security.access.intercept.InterceptorStatusToken;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

@SuppressWarnings("NullableProblems")
public final class DynamicRequestMappingSecurityInterceptor extends AbstractSecurityInterceptor implements HandlerInterceptor {
    /**
     * Static, so shared by every instance, but each thread holds its own token.
     */
    private static final ThreadLocal<InterceptorStatusToken> TOKEN = new ThreadLocal<>();

    private final SecurityMetadataSource source;

    public DynamicRequestMappingSecurityInterceptor(SecurityMetadataSource source)
    {
        this.source = Objects.requireNonNull(source, "null source");
    }

    @Override
    public Class<?> getSecureObjectClass() {
        return DynamicHandlerMethod.class;
    }

    @Override
    public SecurityMetadataSource obtainSecurityMetadataSource() {
        return source;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception
    {
        // Other handlers pass through without any security check.
        if (!(handler instanceof DynamicHandlerMethod)) {
            return true;
        }

        // If beforeInvocation throws because access is refused, no token is stored and the
        // exception ends the request here.
        InterceptorStatusToken token = super.beforeInvocation(handler);
        TOKEN.set(token);

        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception
    {
        // NOP
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception
    {
        InterceptorStatusToken token = TOKEN.get();
        if (token == null) {
            return;
        }

        super.finallyInvocation(token);
        // The after-invocation step runs only when the handler completed without an exception.
        if (ex == null) {
            super.afterInvocation(token, null);
        }

        TOKEN.remove();
    }
}
