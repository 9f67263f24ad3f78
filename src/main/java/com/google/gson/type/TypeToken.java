/*
 * Wraps a generic type at runtime as its canonical Type, its raw class and a hash computed once.
 * The protected no-argument constructor is for a subclass that names T: it reads T from the
 * superclass's type argument. The get factories and the package constructor wrap a Type that is
 * passed in instead. Equality and toString both work on the canonical type through $Gson$Types.
 */
package com.google.gson.type;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T>
{
  final Type type;

  final Class<? super T> rawType;

  final int hashCode;

  protected TypeToken()
  {
    // For example, new TypeToken<List<String>>(){} captures List<String>, while a subclass that
    // names no type argument makes getSuperclassTypeParameter throw.
    this.type = getSuperclassTypeParameter(getClass());
    this.rawType = ((Class)$Gson$Types.getRawType(this.type));
    this.hashCode = this.type.hashCode();
  }

  // Reads the type argument given to the anonymous subclass.
  static Type getSuperclassTypeParameter(Class<?> clazz)
  {
    Type superclass = clazz.getGenericSuperclass();
    // A plain Class here means the subclass extends TypeToken without a type argument, so there is
    // nothing to read.
    if ((superclass instanceof Class)) {
      throw new RuntimeException("Missing type parameter.");
    }
    return $Gson$Types.canonicalize(((ParameterizedType)superclass).getActualTypeArguments()[0]);
  }

  public final Class<? super T> getRawType()
  {
    return this.rawType;
  }

  @Override
  public final boolean equals(Object other)
  {
    return (((other instanceof TypeToken)) && ($Gson$Types.equals(this.type, ((TypeToken)other).type)));
  }

  @Override
  public final int hashCode()
  {
    return this.hashCode;
  }

  @Override
  public final String toString()
  {
    return $Gson$Types.typeToString(this.type);
  }

  public static TypeToken<?> get(Type type)
  {
    return new TypeToken(type);
  }

  public static <T> TypeToken<T> get(Class<T> clazz)
  {
    return new TypeToken(clazz);
  }

  TypeToken(Type type)
  {
    // A null type is rejected before canonicalize or hashCode could run on it.
    $Gson$Preconditions.checkNotNull(type);
    this.type = $Gson$Types.canonicalize(type);
    this.rawType = ((Class)$Gson$Types.getRawType(this.type));
    this.hashCode = this.type.hashCode();
  }

  public final Type getType()
  {
    return this.type;
  }
}
