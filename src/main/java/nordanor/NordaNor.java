/*
 * Composites a text label onto a background image by running ImageMagick's convert and composite
 * commands. main joins the arguments into one "*"-separated string, from which conseguir reads
 * each flag's value or default. The tool directory comes from -path or, when that is empty, from
 * buscarPath and conseguirPath searching the PATH_IM environment variable. The background is
 * cropped and resized, the label and an optional offset shadow are drawn on a transparent frame,
 * and the frame is centred on the background to write -salida. Each command is awaited before the
 * next because each step reads the PNG the previous one wrote; those PNGs are deleted at the end.
 */
package nordanor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class NordaNor {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        // Set true only after the whole pipeline has run; any path that leaves it false (required
        // flags missing, or no ImageMagick directory found) ends in the usage text and exit.
        boolean bandera = false;// salimos del programa si no cumple los requerimientos minimos
     //variables para borrar
  File  fondoArchivo=null,
  marcoArchivo=null,
  textoFondoArchivo=null,
    sombraFondoArchivo=null,
    marcoSombraArchivo=null,
    compuestoArchivo=null;

        if (args.length > 0) {
            // Every argument is followed by "*", so "-salida out.jpg -fondo bg.jpg" becomes
            // "-salida*out.jpg*-fondo*bg.jpg*"; conseguir relies on this shape to find a flag and
            // take the next argument as its value.
            String colectar = "";

            for (int index = 0; index < args.length; index++) {
                colectar = colectar + args[index] + "*";
            }


            // Only the first argument is tested, and any text containing "help" in any letter case
            // matches; the program exits here without running anything else.
            if (args[0].toLowerCase().contains("help")) {
                System.out.println("****AYUDA****");
                ayuda();
                System.exit(0);
            }


            int total = args.length;


            // The version line is printed for the first matching argument, but the run carries on;
            // with no -salida and -fondo it still ends in the usage text.
            for (int indice = 0; indice < total; indice++) {

                if (args[indice].toLowerCase().contains("version")) {
                    System.out.println("Version 1.7 18/04/2012 20:13");
                    break;
            }
            }

            // Plain substring tests on the joined string; conseguir then supplies defaults for
            // absent optional flags and returns "" for -path and any other flag it has no default
            // for.
            if (colectar.contains("-salida") && colectar.contains("-fondo")) {
                String aplicacion = conseguir("-path", colectar), 
               archivoSalida = conseguir("-salida", colectar),
                origen = conseguir("-origen", colectar),
                fondo = conseguir("-fondo", colectar), 
               dimension = conseguir("-dimension", colectar),
                iniciales = conseguir("-iniciales", colectar),
                fuente = conseguir("-fuente", colectar),
                color = conseguir("-color", colectar),
                colorSombra = conseguir("-colorSombra", colectar),
                trans = conseguir("-trans", colectar),
                xsombra = conseguir("-xsombra", colectar),
                ysombra = conseguir("-ysombra", colectar),
                margen = conseguir("-margen", colectar),
                bcolor = conseguir("-bcolor", colectar),
                dpi = conseguir("-dpi", colectar);
                System.out.println("path cargado en aplicacion =" + aplicacion);


                String transHex = "";

                //para pasar de 0 a 100 procentaje a hex de 0 a 255
                int porcentaje = Integer.parseInt(trans, 10);
                // Scales the -trans percentage to an alpha byte with integer division: 100 gives
                // 255 ("ff"), 50 gives 127 ("7f"). A non-numeric -trans makes parseInt throw
                // NumberFormatException.
                porcentaje = 255 * porcentaje / 100;

                // Small values get a leading zero so the suffix has two hex digits, e.g. 5 percent
                // gives 12, written "0c". The suffix is appended to -color, -bcolor and
                // -colorSombra to form colours such as "#FFFFFFff", so -trans sets the alpha of
                // letters, outline and shadow alike.
                if (porcentaje <= 16) {
                    transHex = "0" + Integer.toHexString(porcentaje);
                } else {
                    transHex = Integer.toHexString(porcentaje);
                }
                //dimension del archivo de imagen

                int i = 0, dxn = 0, dyn = 0;
                String dx = "", dy = "";

                // Splits -dimension at the first 'x' or 'X' into width dx and height dy, e.g.
                // "800x400" gives "800" and "400"; the i++ after the loop skips the separator.
                while (!(dimension.charAt(i) == 'x' || dimension.charAt(i) == 'X')
                        && i <= dimension.length()) {
                    dx = dx + dimension.charAt(i);
                    i++;
                }
                i++;
                while (i < dimension.length()) {
                    dy = dy + dimension.charAt(i);
                    i++;
                }

                String dr = "";

                int drn = 0; //dr numero
                // Builds the crop size dr with the aspect ratio of -dimension and its longer side
                // equal to -origen. With origen 1000 and dimension 800x400 the width is larger, so
                // drn = 1000*400/800 = 500 and dr = "1000x500"; with the default 500x500 the else
                // branch gives "1000x1000".
                if (Integer.parseInt(dx, 10) > Integer.parseInt(dy, 10)) {
                    drn = Integer.parseInt(origen, 10) * Integer.parseInt(dy, 10)
                            / Integer.parseInt(dx, 10);
                    dr = origen + "x" + Integer.toString(drn, 10);
                } else {
                    drn = Integer.parseInt(origen, 10) * Integer.parseInt(dx, 10)
                            / Integer.parseInt(dy, 10);
                    dr = Integer.toString(drn, 10) + "x" + origen;
                }
                // The directory is glued directly before "convert" and "composite", so it must end
                // with a separator; conseguirPath appends one.
                if (aplicacion.equals("")) {
                    aplicacion = buscarPath();
                    System.out.println("path cargado en aplicacion =" + aplicacion);
                    
                }

                // If no directory was found nothing runs, bandera stays false and the usage text
                // follows.
                if (!aplicacion.equals("")) {
                    //los temporales van en la carpeta del archivo de salida
                    String nombreSalida = new File(archivoSalida).getName(),
                            carpetaSalida = archivoSalida.substring(0, archivoSalida.length() - nombreSalida.length());
                    // Temporary names put a prefix before the output's base name, dropping its
                    // last four characters as the extension: "/tmp/out.jpg" gives folder "/tmp/"
                    // and files such as "/tmp/fondoout.png".
                    String comando = "",
                            fondor = carpetaSalida + "fondo" + nombreSalida.substring(0, nombreSalida.length() - 4) + ".png",
                            marco = carpetaSalida + "marco" + nombreSalida.substring(0, nombreSalida.length() - 4) + ".png",
                            textofondo = carpetaSalida + "textofondo" + nombreSalida.substring(0, nombreSalida.length() - 4) + ".png",
                            sombrafondo = carpetaSalida + "sombrafondo" + nombreSalida.substring(0, nombreSalida.length() - 4) + ".png",
                            marcoTextoFondo = carpetaSalida + "marcoTextoFondo" + nombreSalida.substring(0, nombreSalida.length() - 4) + ".png",
                            marcoSombraFondo = carpetaSalida + "marcoSombraFondo" + nombreSalida.substring(0, nombreSalida.length() - 4) + ".png",
                            marcoSombraTextoFondo = carpetaSalida + "marcoSombraTextoFondo" + nombreSalida.substring(0, nombreSalida.length() - 4) + ".png";

                    Process p = null;

                    //fondo.png
                    if (dpi.equals("")) {
                        // Cuts a dr-sized region from offset 0,0 of the background and resizes it
                        // to -dimension; -density is added only when -dpi was given.
                        comando = aplicacion + "convert " + fondo + " -crop " + dr + "+0+0! -resize " + dimension
                                + " " + fondor;
                    } else {
                        comando = aplicacion + "convert " + fondo + " -crop " + dr + "+0+0! -resize " + dimension
                                + " -density " + dpi + "x" + dpi + " " + fondor;
                    }
               
                     // The File objects are only kept for the deletes at the end; constructing one
                     // does not create anything on disk.
                     fondoArchivo =new File(fondor);//archivo en disco duro
                     
                    System.out.println(comando);
                    // Runtime.exec(String) splits the command on whitespace, so a path, font or
                    // -iniciales value containing spaces becomes several arguments. waitFor blocks
                    // until the tool exits so the next step finds this file written; the exit
                    // status is not checked, and the sleep adds a fixed one-second pause after
                    // every command.
                    p = Runtime.getRuntime().exec(comando);
                    p.waitFor();//esperar a que termine el comando
                    Thread.sleep(1000);
                    
                    
                    
                    //crear dimension del archivo marco fondo  y del texto
                    dxn = Integer.parseInt(dx, 10) - 2 * Integer.parseInt(margen, 10);
                    // The frame is the output size minus -margen on each side: 500x500 with margen
                    // 20 gives "460x460".
                    dyn = Integer.parseInt(dy, 10) - 2 * Integer.parseInt(margen, 10);
                    String dimensionx = Integer.toString(dxn, 10) + "x" + Integer.toString(dyn, 10);

                    //marco.png
                    comando = aplicacion + "convert -size " + dimensionx + " canvas:none -background none "
                            + marco;
                    // canvas:none yields a fully transparent image of the frame size, which later
                    // receives the text and the shadow.
                    marcoArchivo =new File(marco);//archivo en disco duro
                    System.out.println(comando);

                    p = Runtime.getRuntime().exec(comando);
                    p.waitFor();
                    Thread.sleep(1000);
                    //crear dimension del archivo marco fondo  y del texto con sombra
                    dxn = Integer.parseInt(dx, 10) - 2 * Integer.parseInt(margen, 10) - Integer.parseInt(xsombra, 10);
                    // The text canvas is further reduced by the shadow offsets so that text placed
                    // at the frame's top-left and the shadow shifted by +xsombra+ysombra both fit
                    // inside the frame: 460x460 with offsets 5 and 10 gives "455x450".
                    dyn = Integer.parseInt(dy, 10) - 2 * Integer.parseInt(margen, 10) - Integer.parseInt(ysombra, 10);
                    dimensionx = Integer.toString(dxn, 10) + "x" + Integer.toString(dyn, 10);

                    //textofondo.png
                    comando = aplicacion + "convert -size " + dimensionx + " -gravity center "
                            + "-background none "
                            + "-stroke " + bcolor + transHex
                            + " -fill " + color + transHex + " "
                            + "-font " + fuente + " label:" + iniciales + " -background none "
                            + textofondo;
                    // Renders -iniciales in -fuente, centred by -gravity on a transparent canvas
                    // of that reduced size, with -bcolor as the outline and -color as the fill.
                    textoFondoArchivo =new File(textofondo);
                    System.out.println(comando);

                    p = Runtime.getRuntime().exec(comando);
                    p.waitFor();
                    Thread.sleep(1000);

                    // With both offsets zero no shadow is made: the text is composited at the
                    // frame's top-left, then that frame is centred on the cropped background to
                    // produce the output.
                    if (Integer.parseInt(xsombra, 10) == 0 && Integer.parseInt(ysombra, 10) == 0) {//No tiene sombra 

                        //marcoTextoFondo.png
                        comando = aplicacion + "composite " + textofondo + " "
                                + marco + " "
                                + marcoTextoFondo;

                        // compuestoArchivo is assigned in both branches, so the single delete at
                        // the end removes whichever composite was produced.
                        compuestoArchivo =new File(marcoTextoFondo);//archivo en disco duro
                        
                        System.out.println(comando);

                        p = Runtime.getRuntime().exec(comando);
                        p.waitFor();
                        Thread.sleep(1000);

                        //comando compuesto composite -gravity center anagran.png fondo.jpg anagransalida.png
                        comando = aplicacion + "composite -gravity center "
                                + marcoTextoFondo + " "
                                + fondor + " "
                                + archivoSalida;
                        System.out.println(comando);

                        p = Runtime.getRuntime().exec(comando);
                        p.waitFor();
                        Thread.sleep(1000);
                    } else {//SI TIENE SOMBRA
                        //crar el archivo con la sombra
                        //sombrafondo.png
                        comando = aplicacion + "convert -size " + dimensionx
                                + " -gravity center -background none "
                                + "-stroke " + colorSombra + transHex
                                + " -fill " + colorSombra + transHex
                                + " -blur 0x6 "
                                + "-font " + fuente + " label:" + iniciales 
                                + " -background none"
                                + " -shadow " + trans + "x1+" + "0+" + "0 "
                                + sombrafondo;
                        // The shadow is the same label in -colorSombra, blurred with 0x6 and
                        // passed through -shadow with -trans as opacity and no offset; the offset
                        // is applied only by the next composite.
                        sombraFondoArchivo =new File(sombrafondo);//archivo en disco duro
                        System.out.println(comando);

                        p = Runtime.getRuntime().exec(comando);
                        p.waitFor();
                        Thread.sleep(1000);

                        //crear marcosombra.png
                        //composite -geometry +5+5 nuevasombra.png fondo.png  final.png
                        comando = aplicacion+ "composite -geometry +" + xsombra + "+" + ysombra + " "
                                + sombrafondo + " " + marco + " " + marcoSombraFondo;
                        // The shadow is placed at +xsombra+ysombra on the empty frame; the text is
                        // then laid at the frame's top-left over it, so the shadow shows shifted
                        // right and down from the letters.
                        marcoSombraArchivo =new File(marcoSombraFondo);//archivo en disco duro
                        System.out.println(comando);
                        p = Runtime.getRuntime().exec(comando);
                        p.waitFor();
                        Thread.sleep(1000);


                        //marcoSombraTextoFondo.png
                        comando = aplicacion + "composite "
                                + textofondo + " " + marcoSombraFondo + " "
                                + marcoSombraTextoFondo;
                        // The text is the source image here, so it lies above the shadow before
                        // the result is centred on the background.
                        compuestoArchivo =new File(marcoSombraTextoFondo);//archivo en disco duro
                        System.out.println(comando);
                        p = Runtime.getRuntime().exec(comando);
                        p.waitFor();
                        Thread.sleep(1000);

                        //comando final composite -gravity center anagran.png fondo.jpg anagransalida.png
                        comando = aplicacion + "composite -gravity center "
                                + marcoSombraTextoFondo + " "
                                + fondor + " "
                                + archivoSalida;
                        System.out.println(comando);
                        p = Runtime.getRuntime().exec(comando);
                        p.waitFor();
                        Thread.sleep(1000);
                    }
                    
                    //borrar todo
                    
                    fondoArchivo.delete();
                    // Only the intermediate PNGs are removed; archivoSalida is kept.
                    marcoArchivo.delete();
                    textoFondoArchivo.delete();
                    // Same test as the branch above: the shadow File variables are assigned only
                    // when an offset is non-zero, and calling delete on them while still null
                    // would throw NullPointerException.
                    if (Integer.parseInt(xsombra, 10) != 0 || Integer.parseInt(ysombra, 10) != 0) {
                        //eliminar el archivo de sombra
                        sombraFondoArchivo.delete();
                        marcoSombraArchivo.delete();
                        
                    }
                    compuestoArchivo.delete();
                    bandera = true;
                }

            }

        } else {
            System.out.println("Como minimo debe introducir -fondo y -salida ");
            ayuda();

            System.exit(0);
        }

        // Reached when -salida or -fondo is missing or no ImageMagick directory was found; a
        // successful run skips it.
        if (!bandera) {
            System.out.println("En bandera: Como minimo debe introducir -fondo y -salida ");
            ayuda();
            System.exit(0);
        }

    }

    /**
     * Returns the argument following parametro in the "*"-joined string, or a default when the
     * flag is absent. Searching for parametro + "*" keeps "-color" from matching "-colorSombra*".
     * Trace: in "-trans*50*-salida*o.jpg*", the search lands on "-trans*", the first loop moves to
     * the '*' ending the flag, and the second copies "50" up to the next '*'.
     */
    public static String conseguir(String parametro, String datos) {

        String tmp = "";
        int index = 0;
        if (datos.contains(parametro + "*")) {
            index = datos.indexOf(parametro + "*");
            // Steps past the '-' so the loop below runs through the flag name and stops on the '*'
            // that ends it.
            index++;
            while (datos.charAt(index) != '*') {
                index++;
            }

            index++;
            while (datos.charAt(index) != '*' && index <= datos.length()) {
                tmp = tmp + datos.charAt(index);
                index++;
            }

            return tmp;
        } else {
            //si no lo tien dar valor defecto
            if (parametro.equals("-dimension")) {
                return "500x500";
            }

            if (parametro.equals("-iniciales")) {
                return "XXX";
            }
            if (parametro.equals("-fondo")) {
                return "fondo.jpg";
            }
            if (parametro.equals("-origen")) {
                return "1000";
            }
            if (parametro.equals("-fuente")) {
                return "Coprgtb.ttf";
            }

            if (parametro.equals("-color")) {
                return "#FFFFFF";
            }
            if (parametro.equals("-colorSombra")) {
                return "#000000";
            }
            if (parametro.equals("-trans")) {
                return "100";
            }
            if (parametro.equals("-xsombra")) {
                return "0";//no sombra por defecto 
            }
            if (parametro.equals("-ysombra")) {
                return "0";//no sombra por defecto 
            }
            if (parametro.equals("-margen")) {
                return "0";
            }
            if (parametro.equals("-bcolor")) {
                return "#FF00FF";
            }
            if (parametro.equals("-dpi")) {
                return "";//Vacio pro defecto
            }



        }
        return "";
    }

/**
 * Prints usage and the optional flags to standard output; every caller exits right after it.
 */
public static void ayuda() {
                System.out.println("Modo de uso: "
                        + "Parametros obligatorios> "
                        + "java -jar NordaNor -path AlConvert -salida archivo.jpg -fondo archivo.jpg");
                System.out.println("Parametros obsionales y sus valores por defecto:");
                System.out.println("-dimension     Valor por defecto 500x500");
                System.out.println("-iniciales     Valor por defecto XXX");
                System.out.println("-fuente        Valor por defecto Coprgtb.ttf");
                System.out.println("-color         Valor por defecto white."
                        + " Opciones: #RGB colors");
                System.out.println("-trans         Valor por defecto 100 ( 100 Porciento No transparente. Transparecia total 0");
                System.out.println("-colorSombra   Valor por defecto negro"
                        + " Totalmente visible. #RGB colors");                 
                System.out.println("-xsombra       Valor por defecto  5 En pixel desde la posicion de la letra");
                System.out.println("-ysombra       Valor por defecto 10 En pixel desde la posicion de la letra");
                System.out.println("-margen        Valor por defecto 0 ");
                System.out.println("-bcolor        Valor por defecto magenta Es el color dado a los bordes de la letra");
                System.out.println("-dpi           Parametro opcional");
                System.out.println("-version       Para ver la version y fecha de creacion del programa");

            }

        /**
         * Asks /bin/sh for the PATH_IM environment variable, reading its output one character at a
         * time until end of stream. Only when the text contains "ImageMagick" is it trimmed,
         * dropping echo's trailing newline, and searched by conseguirPath with ':' separators;
         * otherwise "" is returned and main stops.
         */
        public static String buscarPath() throws IOException {
            String salida = "";
            Process ver = null;
            boolean bandera = false;

            if (!bandera) {
                //este comando se ejecutara en linux
                ver = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", "/bin/echo $PATH_IM"});
                InputStream in = ver.getInputStream();
                int c;
                while ((c = in.read()) != -1) {
                    salida = salida + (char) c;
                }
                in.close();
                bandera = salida.contains("ImageMagick");

                if (bandera) {
                    return conseguirPath(salida.trim(), "linux");
                }

            }
            return "";
        }


        /**
         * Returns the first entry of datos that contains "ImageMagick", made into a prefix ending
         * in a separator: with "linux", "/usr/bin:/opt/ImageMagick/bin" yields
         * "/opt/ImageMagick/bin/". With "windows" entries split on ';'; one containing "C:" or
         * "c:" is returned unchanged, any other gets "C" prepended and a backslash appended. ""
         * means nothing matched.
         */
        public static String conseguirPath(String datos, String sistema) {
            String tmp = "";
            char puntoOcoma;
            int index = 0;

            if (sistema.equals("windows")) {
                puntoOcoma = ';';
            } else {
                puntoOcoma = ':';
            }

            // The outer test lets index reach datos.length() so the last entry, which has no
            // trailing separator, is still examined; index++ at the bottom skips the separator,
            // and the loop ends once it passes the end.
            while (index <= datos.length()) {
                tmp = "";
                while (index < datos.length() && datos.charAt(index) != puntoOcoma) {
                    tmp = tmp + datos.charAt(index);
                    index++;
                }

                if (tmp.contains("ImageMagick")) {
                    if (tmp.contains("C:") || tmp.contains("c:")) {
                        return tmp;
                    } else {
                        if (sistema.equals("windows")) {
                            tmp = "C" + tmp + "\\";
                            System.out.println("Windows path=" + tmp);
                            return tmp;
                        } else {
                            System.out.println("Linux path=" + tmp + "/");
                            return (tmp + "/");
                        }
                    }

                }
                index++;
            }
            return "";//retornar vacio si no lo encontro
        }
    }
