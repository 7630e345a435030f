/*
 * Wraps a handler bean and one of its methods as a Spring HandlerMethod that also carries the
 * subset of its annotations listed as watched, plus a fixed text description. Both are computed
 * once in the constructor and never change afterwards. Callers read the annotations through
 * getAnnotations, and toString returns the description with its groovy: prefix.
 */
package io.toro.martini.web;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.method.HandlerMethod;

public final class DynamicHandlerMethod extends HandlerMethod
{
    private final Map<Class, Annotation> annotations;
    private final String description;

    DynamicHandlerMethod(Object bean, Method method, List<Class> watchedAnnotations) {
        super(bean, method);
        annotations = resolveAnnotations(watchedAnnotations);
        description = String.format("groovy:%s/%s", getBeanType().getName(), getMethod().toGenericString());
    }

    DynamicHandlerMethod(Object bean, String methodName, List<Class> watchedAnnotations, Class<?> ... parameterTypes)
        throws NoSuchMethodException
    {
        super(bean, methodName, parameterTypes);
        annotations = resolveAnnotations(watchedAnnotations);
        description = String.format("groovy:%s/%s", getBeanType().getName(), getMethod().toGenericString());
    }

    Map<Class, Annotation> getAnnotations() { return annotations; }

    /**
     * Returns this same instance, so the handler keeps its subclass type and the annotations
     * resolved at construction.
     */
    @Override
    public HandlerMethod createWithResolvedBean()
    {
        return this;
    }

    @Override
    public String toString()
    {
        return description;
    }

    /**
     * Class-level annotations win: method annotations are consulted only when the bean type
     * carries none of the watched types, so a watched annotation on the class hides any on the
     * method. The returned map is read-only.
     */
    private Map<Class, Annotation> resolveAnnotations(List<Class> watchedAnnotations)
    {
        Map<Class, Annotation> annotations = filterAnnotations(AnnotationUtils.getAnnotations(getBeanType()), watchedAnnotations);
        if (annotations.isEmpty())
            annotations = filterAnnotations(AnnotationUtils.getAnnotations(getMethod()), watchedAnnotations);

        return Collections.unmodifiableMap(annotations);
    }

    private Map<Class, Annotation> filterAnnotations(Annotation[] annotations, List<Class> watchedAnnotations)
    {
        if (annotations == null || annotations.length < 1)
            return Collections.emptyMap();

        // Keeps only annotations whose type is in the watched list, keyed by that type, so an
        // empty watched list gives an empty map.
        return Arrays.stream(annotations)
                .filter(annotation -> watchedAnnotations.contains(annotation.annotationType()))
                .collect(Collectors.toMap(Annotation::annotationType, annotation -> annotation));
    }
}
