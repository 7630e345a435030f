/*
 * Supplies Spring Security with the access attributes of a DynamicHandlerMethod, taken from its
 * watched Secured annotation. Each of that annotation's values becomes one SecurityConfig
 * attribute, which the security interceptor reads before a handler runs.
 */
package io.toro.martini.web;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.SecurityMetadataSource;
import org.springframework.security.access.annotation.Secured;

public class SecuredAnnotationSecurityMetadataSource implements SecurityMetadataSource
{
    public SecuredAnnotationSecurityMetadataSource() {}

    @SuppressWarnings("NullableProblems")
    @Override
    public Collection<ConfigAttribute> getAttributes(Object object) throws IllegalArgumentException
    {
        // Any other object is rejected with an exception rather than given empty attributes.
        if (!(object instanceof DynamicHandlerMethod)) {
            throw new IllegalArgumentException("This metadata source only supports '" + DynamicHandlerMethod.class + "', got: " + object);
        }

        DynamicHandlerMethod hm = (DynamicHandlerMethod) object;
        return findSecuredAttributes(hm.getAnnotations());
    }

    @Override
    public Collection<ConfigAttribute> getAllConfigAttributes() {
        return null;
    }

    @Override
    public boolean supports(Class<?> clazz)
    {
        return DynamicHandlerMethod.class.isAssignableFrom(clazz);
    }

    protected Collection<ConfigAttribute> findSecuredAttributes(Map<Class, Annotation> annotations) {
        Annotation securedAnnotation = annotations.get(Secured.class);
        // Also covers a missing entry: null fails instanceof, so a handler without Secured, or
        // whose mapping does not watch Secured, gets no attributes.
        if (!(securedAnnotation instanceof Secured)) {
            return Collections.emptyList();
        }
        return processAnnotation((Secured) securedAnnotation);
    }

    private Collection<ConfigAttribute> processAnnotation(Secured secured) {
        // Order is kept; for example @Secured({"ROLE_ADMIN", "ROLE_USER"}) yields two attributes,
        // ROLE_ADMIN then ROLE_USER, and an empty value yields an empty list.
        String[] attributeTokens = secured.value();
        List<ConfigAttribute> attributes = new ArrayList<>(attributeTokens.length);
        for (String token : attributeTokens) {
            attributes.add(new SecurityConfig(token));
        }
        return attributes;
    }
}
