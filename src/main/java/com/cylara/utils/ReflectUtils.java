/*
 * Reads and writes fields and invokes methods by name through reflection, caching each resolved
 * member and class. getField, setField and invokeMethod resolve against the target's runtime
 * class, walking up its superclasses via findField or findMethod. invokeStaticMethod does the same
 * for static methods of a given class. Found members are made accessible once and stored in
 * concurrent maps keyed by class and member name, plus argument types for methods. Every failure,
 * including a missing member, is rethrown unchanged through throwUnchecked, so callers need no
 * throws clause.
 */
package com.cylara.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * 主要封装了反射调用方法和caching。
 */
public final class ReflectUtils
{
    /**
     * Lookups and inserts are not locked together, so two threads may resolve the same member at
     * once; the last put simply wins.
     */
    private static final Map<String, Method> methodCache = new ConcurrentHashMap<String, Method>();
    private static final Map<String, Field> fieldCache = new ConcurrentHashMap<String, Field>();
    private static final Map<String, Class<?>> classCache = new ConcurrentHashMap<String, Class<?>>();
    
    public static Class<?> findClass(String name) 
    {
        try 
        {
            // On a miss, Class.forName loads and initializes the class, and ClassNotFoundException
            // reaches the caller unwrapped.
            Class<?> result = classCache.get(name);
            if (result == null) 
            {
                result = Class.forName(name);
                classCache.put(name, result);
            }
            
            return result;
        }
        catch (Throwable t) 
        {
            throw throwUnchecked(t);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getField(Object object, String fieldName)
    {
        try 
        {
            Field field = null;
            Class<?> type = object.getClass();
            // The key uses the runtime class, so a field inherited from a superclass is cached
            // separately for each subclass that reads it.
            String key = fieldKey(type, fieldName);
            
            field = fieldCache.get(key);
            if (field == null)
            {
                // Passing false finds instance fields only; a static field with this name is
                // skipped.
                field = findField(type, fieldName, false);
                if (field != null) 
                {
                    field.setAccessible(true);
                    fieldCache.put(key, field);
                }
            }

            if (field == null) 
            {
                throw new NoSuchFieldException(key);
            }

            // Fields are made accessible once before they are cached, so the restore in finally
            // only runs for a field that is still inaccessible here.
            boolean accessible = field.isAccessible();
            try 
            {
                if (!accessible)
                {
                    field.setAccessible(true);
                }
                
                // Primitive fields come back boxed. The cast to T is unchecked, so a wrong T fails
                // only where the caller assigns the result.
                return (T) field.get(object);
            } 
            finally 
            {
                if (!accessible) 
                {
                    field.setAccessible(accessible);
                }
            }
        } 
        catch (Throwable t) 
        {
            throw throwUnchecked(t);
        }
    }
    
    //
    // funcs related to method.
    //
    
    private static String methodKey(Class<?> clazz, String methodName, Object... paramArgs) 
    {
        // Argument types are part of the key, e.g. String.class, "indexOf", one String argument
        // gives "java.lang.String#indexOf#1#java.lang.String".
        StringBuilder key = new StringBuilder(clazz.getName()).append("#").append(methodName).append("#").append(paramArgs.length);
        for (Object arg : paramArgs)
        {
            // A null argument adds "null", so calls that differ only in which argument is null get
            // different keys.
            key.append("#").append(arg == null ? "null" : arg.getClass().getName());
        }
        return key.toString();
    }
    
    /**
     * <p>Invoke a method. target can't be null.</p>
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeMethod(Object target, String methodName, Object... args) 
    {
        try 
        {
            Method method = null;
            Class<?> type = target.getClass();
            String key = methodKey(type, methodName, args);

            method = methodCache.get(key);
            if (method == null)
            {
                // The first declared method whose parameters accept the arguments wins, searching
                // the runtime class before its superclasses.
                method = findMethod(type, methodName, false, args);
                if (method != null) 
                {
                	method.setAccessible(true);
                	methodCache.put(key, method);
                }
            }

            if (method == null) 
            {
                throw new NoSuchMethodException(key + ", args: " + Arrays.toString(args));
            }

            boolean accessible = method.isAccessible();
            try 
            {
                if (!accessible)
                {
                    method.setAccessible(true);
                }
                
                // Exceptions thrown by the invoked method arrive wrapped in
                // InvocationTargetException, and that wrapper is what gets rethrown.
                return (T) method.invoke(target, args);
            } 
            finally 
            {
                if (!accessible) 
                {
                    method.setAccessible(accessible);
                }
            }
        } 
        catch (Throwable t) 
        {
            throw throwUnchecked(t);
        }
    }
    
    /**
     * <p>Invoke a static method. type can't be null.</p>
     */
    @SuppressWarnings("unchecked")
	public static <T> T invokeStaticMethod(Class<?> type, String methodName, Object... args) 
    {
        try 
        {
            Method method;
            // The suffix keeps static lookups apart from instance lookups with the same class,
            // name and arguments.
            String key = methodKey(type, methodName, args) + "#static";

            method = methodCache.get(key);
            if (method == null)
            {
                method = findMethod(type, methodName, true, args);
                if (method != null)
                {
                	method.setAccessible(true);
                	methodCache.put(key, method);
                }
            }

            if (method == null) 
            {
                throw new NoSuchMethodException(key + ", args: " + Arrays.toString(args));
            }

            boolean accessible = method.isAccessible();
            try 
            {
                if (!accessible)
                {
                    method.setAccessible(true);
                }
                
                // Static methods take no receiver, so null is passed.
                return (T) method.invoke(null, args);
            } 
            finally 
            {
                if (!accessible) 
                {
                    method.setAccessible(accessible);
                }
            }
        } 
        catch (Throwable t) 
        {
            throw throwUnchecked(t);
        }
    }
    
    public static void setField(Object object, String fieldName, Object value) 
    {
        try 
        {
        	Field field = null;
            Class<?> type = object.getClass();
            String key = fieldKey(type, fieldName);

            field = fieldCache.get(key);
            if (field == null)
            {
                field = findField(type, fieldName, false);
                if (field != null)
                {
                	field.setAccessible(true);
                	fieldCache.put(key, field);
                }
            }

            if (field == null)
            {
                throw new NoSuchFieldException(key);
            }

            boolean accessible = field.isAccessible();
            try 
            {
                if (!accessible)
                {
                    field.setAccessible(true);
                }
                
                // For a primitive field, the value is unboxed, so it must be the matching wrapper
                // type.
                field.set(object, value);
            } 
            finally 
            {
                if (!accessible) 
                {
                    field.setAccessible(accessible);
                }
            }
        } 
        catch (Throwable t) 
        {
            throw throwUnchecked(t);
        }
    }
    
    private static String fieldKey(Class<?> clazz, String fieldName)
    {
        // For example, Thread.class with "name" gives "java.lang.Thread#name".
        return clazz.getName() + "#" + fieldName;
    }
    
    /**
     * Boxed argument classes are never assignable to primitive parameter types, so this pairs each
     * primitive with its exact wrapper. There is no widening: Integer matches int but not long.
     */
    private static boolean isPrimitiveWrapperOf(Class<?> primitive, Class<?> wrapper) 
    {
        if (primitive == byte.class && wrapper == Byte.class)
        {
            return true;
        }
        
        if (primitive == short.class && wrapper == Short.class)
        {
            return true;
        }
        
        if (primitive == char.class && wrapper == Character.class)
        {
            return true;
        }
        
        if (primitive == int.class && wrapper == Integer.class)
        {
            return true;
        }
        
        if (primitive == long.class && wrapper == Long.class)
        {
            return true;
        }
        
        if (primitive == float.class && wrapper == Float.class)
        {
            return true;
        }
        
        if (primitive == double.class && wrapper == Double.class)
        {
            return true;
        }
        
        return (primitive == boolean.class && wrapper == Boolean.class);
    }
    
    /**
     * For example, parameters (int, String) with arguments (5, "a") match: Integer pairs with int,
     * and String is assignable to String.
     */
    private static boolean argsMatch(Class<?>[] types, Object... args) 
    {
        if (types.length != args.length) 
        {
            return false;
        }

        for (int i = 0; i < args.length; i++) 
        {
            Class<?> from = args[i].getClass();
            if (isPrimitiveWrapperOf(types[i], from) == false 
                    && types[i].isAssignableFrom(from) == false) 
            {
                return false;
            }
        }

        return true;
    }
    
    private static Method findMethod(Class<?> clazz, String methodName, boolean isStatic, Object... args) 
    {
        while (clazz != null) 
        {
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) 
            {
                //
                // skip method which doesn't match criteria.
                //
                boolean methodIsStatic = Modifier.isStatic(method.getModifiers());
                // The second clause is true exactly when the method's staticness differs from
                // isStatic. For isStatic false and a static method, it gives (true) && (true), so
                // the method is skipped.
                if (method.getName().equals(methodName) == false || 
                    (!isStatic || !methodIsStatic) && (isStatic || methodIsStatic))
                {
                    continue;
                }

                if (argsMatch(method.getParameterTypes(), args))
                {
                    return method;
                }
            }

            // Only the superclass chain is searched; interfaces are not visited.
            clazz = clazz.getSuperclass();
        }

        return null;
    }
    
    private static Field findField(Class<?> clazz, String fieldName, boolean isStatic) 
    {
        while (clazz != null) 
        {
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) 
            {
                //
                // skip field which doesn't match criteria.
                //
                boolean fieldIsStatic = Modifier.isStatic(field.getModifiers());
                // The first field found with this name and staticness wins, so a subclass field
                // shadows a superclass field with the same name.
                if (field.getName().equals(fieldName) == false ||
                    (!isStatic || !fieldIsStatic) && (isStatic || fieldIsStatic))
                {
                    continue;
                }

                return field;
            }

            clazz = clazz.getSuperclass();
        }

        return null;
    }
    
    /**
     * Rethrows any throwable without wrapping it; never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable throwable) throws T 
    {
        // At each call site, T is inferred as RuntimeException, and the erased cast performs no
        // check. So the original throwable, checked or not, propagates as is. The return type lets
        // callers write "throw throwUnchecked(t)", which the compiler accepts as ending the
        // method.
        throw (T) throwable;
    }
}
