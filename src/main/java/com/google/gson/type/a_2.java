package com.google.gson.type;

import com.google.gson.w.b_2;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a_2<T>
{
  final Type b;

  final Class<? super T> a;

  final int c;

  protected a_2()
  {
    this.b = b(getClass());
    this.a = ((Class)b_2.f(this.b));
    this.c = this.b.hashCode();
  }

  // Reads the type argument given to the anonymous subclass.
  static Type b(Class<?> clazz)
  {
    Type superclass = clazz.getGenericSuperclass();
    if ((superclass instanceof Class)) {
      throw new RuntimeException("Missing type parameter.");
    }
    return b_2.c(((ParameterizedType)superclass).getActualTypeArguments()[0]);
  }

  public final Class<? super T> a()
  {
    return this.a;
  }

  @Override
  public final boolean equals(Object other)
  {
    return (((other instanceof a_2)) && (b_2.a(this.b, ((a_2)other).b)));
  }

  @Override
  public final int hashCode()
  {
    return this.c;
  }

  @Override
  public final String toString()
  {
    return b_2.i(this.b);
  }

  public static a_2<?> a(Type type)
  {
    return new a_2(type);
  }

  public static <T> a_2<T> a(Class<T> clazz)
  {
    return new a_2(clazz);
  }

  a_2(Type type)
  {
    com.google.gson.w.a_2.a(type);
    this.b = b_2.c((Type)type);
    this.a = ((Class)b_2.f(this.b));
    this.c = this.b.hashCode();
  }

  public final Type b()
  {
    return this.b;
  }
}
