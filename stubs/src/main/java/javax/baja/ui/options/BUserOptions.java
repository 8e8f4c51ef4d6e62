// Stand-in for the framework's javax.baja.ui.options.BUserOptions (see README). The String
// properties are saved to <user home>/options/<type name>.properties, so they survive a restart.
package javax.baja.ui.options;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUserOptions
  extends BComponent
{
  public void save()
    throws Exception
  {
    Properties saved = new Properties();
    for (Map.Entry<String, Property> property : properties().entrySet())
    {
      // getString casts each value to String, so a Property whose default is not a String makes
      // save throw here, whereas the framework's options save properties of any type.
      saved.setProperty(property.getKey(), getString(property.getValue()));
    }
    File file = file(getType());
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file))
    {
      saved.store(out, null);
    }
  }

  static BUserOptions load(Type type)
    throws Exception
  {
    BUserOptions options = (BUserOptions) type.getInstance();
    File file = file(type);
    if (file.exists())
    {
      Properties saved = new Properties();
      try (InputStream in = new FileInputStream(file))
      {
        saved.load(in);
      }
      for (Map.Entry<String, Property> property : options.properties().entrySet())
      {
        String value = saved.getProperty(property.getKey());
        if (value != null)
        {
          options.setString(property.getValue(), value, null);
        }
      }
    }
    return options;
  }

  private static File file(Type type)
  {
    return new File(Sys.getUserHome(), "options/" + type.getTypeName() + ".properties");
  }

  /** The public static Property fields of the class, by name. */
  private Map<String, Property> properties()
    throws IllegalAccessException
  {
    Map<String, Property> properties = new LinkedHashMap<>();
    for (Field field : getClass().getFields())
    {
      if (field.getType() == Property.class && Modifier.isStatic(field.getModifiers()))
      {
        properties.put(field.getName(), (Property) field.get(null));
      }
    }
    return properties;
  }
}
