// Stand-in for the framework's annotation (see README): marks a class that has a Type.
package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface NiagaraType
{
}
