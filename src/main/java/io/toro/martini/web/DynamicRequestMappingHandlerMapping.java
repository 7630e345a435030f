/*
 * Builds Spring MVC request mappings at run time for handler objects registered under a string
 * key, instead of scanning beans at startup. register reads each public method's RequestMapping
 * and joins it under the fixed path prefix and its declaring class's mapping. It filters the
 * result through the validator and registers it with a DynamicHandlerMethod. activeMappings
 * remembers which mappings belong to each key so unregister can remove them. The validator and
 * watched annotations affect only mappings registered after they are set.
 */
package io.toro.martini.web;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@SuppressWarnings("ConstantConditions")
final class DynamicRequestMappingHandlerMapping extends RequestMappingHandlerMapping {
    /**
     * The default accepts every mapping; a method whose mapping fails the test is skipped, not
     * registered.
     */
    private Predicate<RequestMappingInfo> mappingValidator;
    private final String pathPrefix;
    private final MultiValueMap<String, RequestMappingInfo> activeMappings;
    private List<Class> watchedAnnotations;

    DynamicRequestMappingHandlerMapping(String pathPrefix) {
        this.pathPrefix = pathPrefix;
        activeMappings = new LinkedMultiValueMap<>();
        watchedAnnotations = Collections.emptyList();
        mappingValidator = info -> true;
    }

    public void setMappingValidator(Predicate<RequestMappingInfo> mappingValidator)
    {
        this.mappingValidator = mappingValidator;
    }

    public void setWatchedAnnotations(List<Class> watchedAnnotations)
    {
        this.watchedAnnotations = watchedAnnotations;
    }

    /**
     * A null handler is ignored; earlier mappings for the key are removed first, so registering
     * again under the same key replaces them.
     */
    void register(String key, Object handler) {
        if (handler == null)
            return;
        unregister(key);

        for (Method method : handler.getClass().getMethods()) {
            RequestMappingInfo mappingInfo = getMappingForMethod(method, RequestMapping.class);
            if (mappingInfo == null || !mappingValidator.test(mappingInfo))
                continue;
            registerMapping(mappingInfo, handler, method);
            // Recorded per key, once registered, so that unregister can remove exactly these
            // mappings later.
            activeMappings.add(key, mappingInfo);
        }
    }

    /**
     * An unknown key yields an empty list, so nothing is unregistered and the remove does nothing.
     */
    void unregister(String key)
    {
        activeMappings.getOrDefault(key, Collections.emptyList())
                .forEach(this::unregisterMapping);
        activeMappings.remove(key);
    }

    /**
     * Left empty so no handlers are detected from the application context; only register adds
     * mappings.
     */
    @Override
    protected void initHandlerMethods() { /* NOOP: handlers are registered dynamically */ }

    /**
     * Combines prefix, then declaring-class mapping, then method mapping; for example prefix /api,
     * class path /users and method path /{id} give /api/users/{id}. Returns null when the method
     * has no mapping.
     */
    @Override
    protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
        RequestMappingInfo mappingInfo = super.getMappingForMethod(method, handlerType);
        if (mappingInfo == null)
            return null;
        RequestMapping annotation = AnnotationUtils.getAnnotation(method.getDeclaringClass(), RequestMapping.class);
        RequestMappingInfo classMappingInfo = createRequestMappingFromAnnotation(annotation);
        RequestMappingInfo baseApiMappingInfo = getBaseApiRequestMappingInfo();
        return baseApiMappingInfo.combine(classMappingInfo.combine(mappingInfo));
    }

    /**
     * Wrapping in DynamicHandlerMethod lets the security interceptor and metadata source recognise
     * these handlers and read their watched annotations.
     */
    @Override
    protected HandlerMethod createHandlerMethod(Object handler, Method method) {
        return new DynamicHandlerMethod(handler, method, watchedAnnotations);
    }

    private RequestMappingInfo createRequestMappingFromAnnotation(RequestMapping annotation) {
        // No class-level annotation gives an empty path, which adds nothing when combined.
        if (annotation == null) {
            return RequestMappingInfo.paths("").build();
        }
        Object value = AnnotationUtils.getValue(annotation);
        String[] paths = value != null ? (String[]) value : new String[0];
        //noinspection ConstantConditions
        return RequestMappingInfo.paths(paths)
                .headers(annotation.headers())
                .params(annotation.params())
                .methods(annotation.method())
                .consumes(annotation.consumes())
                .produces(annotation.produces())
                .build();
    }

    private RequestMappingInfo getBaseApiRequestMappingInfo()
    {
        return RequestMappingInfo.paths(pathPrefix).build();
    }
}
