/*
 * Runs the NordaNor command-line program as a child Java process in a fresh temporary folder, then
 * checks its console text and the JPEG images it writes. Before each test, crearFondo writes a
 * solid-blue 800x600 fondo.jpg into that folder. ejecutar starts the program with given arguments
 * and PATH_IM. leerSalida and parte then check the output's size, leftover files and colour
 * content. Two tests call the static parsers conseguir and conseguirPath directly, with no child
 * process.
 */
package nordanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NordaNorTest {

    /**
     * Font file on the host, passed as -fuente to every run that draws text, so these tests need
     * it installed.
     */
    static final String FUENTE = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so files from one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder temporal = new TemporaryFolder();

    /**
     * Working directory of the child process, so the relative names fondo.jpg, a.jpg and sub/e.jpg
     * resolve inside it.
     */
    File carpeta;

    @Before
    public void crearFondo() throws Exception {
        carpeta = temporal.newFolder("trabajo");
        BufferedImage fondo = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 600; y++) {
                fondo.setRGB(x, y, 0x3050A0);
            }
        }
        ImageIO.write(fondo, "jpg", new File(carpeta, "fondo.jpg"));
    }

    // arranca NordaNor como proceso hijo en la carpeta de trabajo; pathIm null deja PATH_IM sin definir
    String ejecutar(String pathIm, String... args) throws Exception {
        // Classpath root, whether a classes directory or a jar, found from where NordaNor was
        // loaded, so the child runs the same compiled code as the test.
        File clases = new File(NordaNor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> comando = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", clases.getPath(), "nordanor.NordaNor"));
        comando.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(comando).directory(carpeta).redirectErrorStream(true);
        // The child inherits this JVM's environment, so PATH_IM is removed first to keep the
        // host's value out of every test.
        pb.environment().remove("PATH_IM");
        if (pathIm != null) {
            pb.environment().put("PATH_IM", pathIm);
        }
        Process p = pb.start();
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        int c;
        // Output is read until end of stream before waitFor, so a full pipe buffer cannot block
        // the child while the test waits on it.
        while ((c = in.read()) != -1) {
            salida.write(c);
        }
        p.waitFor();
        return salida.toString();
    }

    // parte de los pixeles cercanos al color dado
    static double parte(BufferedImage imagen, int rgb) {
        Color buscado = new Color(rgb);
        int cuenta = 0;
        for (int x = 0; x < imagen.getWidth(); x++) {
            for (int y = 0; y < imagen.getHeight(); y++) {
                Color c = new Color(imagen.getRGB(x, y));
                if (Math.abs(c.getRed() - buscado.getRed()) < 40 && Math.abs(c.getGreen() - buscado.getGreen()) < 40
                        && Math.abs(c.getBlue() - buscado.getBlue()) < 40) {
                    cuenta++;
                }
            }
        }
        // Fraction of matching pixels. For a 400x300 output, 6,000 matches give 6000/120000 =
        // 0.05.
        return (double) cuenta / (imagen.getWidth() * imagen.getHeight());
    }

    // la salida existe con su dimension y no quedan temporales en su carpeta
    BufferedImage leerSalida(String nombre, int ancho, int alto) throws Exception {
        File archivo = new File(carpeta, nombre);
        assertTrue("no se escribio " + nombre, archivo.exists());
        // Checks the output's own directory, carpeta/sub for sub/e.jpg, and fails on any file
        // ending in .png left there.
        for (String resto : archivo.getParentFile().list()) {
            assertFalse("queda el temporal " + resto, resto.endsWith(".png"));
        }
        BufferedImage imagen = ImageIO.read(archivo);
        assertEquals(ancho, imagen.getWidth());
        assertEquals(alto, imagen.getHeight());
        return imagen;
    }

    @Test
    public void ayuda() throws Exception {
        String salida = ejecutar(null, "help");
        assertTrue(salida, salida.startsWith("****AYUDA****"));
        assertTrue(salida, salida.contains("-colorSombra   Valor por defecto negro"));
        assertTrue(salida, salida.contains("-version       Para ver la version"));
    }

    @Test
    public void version() throws Exception {
        assertTrue(ejecutar(null, "-version").contains("Version 1.7 18/04/2012 20:13"));
    }

    @Test
    public void erroresDeUso() throws Exception {
        // With no arguments, the program prints the usage message at the start of its output.
        assertTrue(ejecutar(null).startsWith("Como minimo debe introducir -fondo y -salida"));
        // Omitting -fondo gives the same message, this time prefixed with "En bandera:".
        String salida = ejecutar(null, "-path", "/usr/bin/", "-salida", "a.jpg", "-fuente", FUENTE);
        assertTrue(salida, salida.contains("En bandera: Como minimo debe introducir -fondo y -salida"));
        // sin -path ni PATH_IM no se encuentra ImageMagick
        salida = ejecutar(null, "-salida", "a.jpg", "-fondo", "fondo.jpg", "-fuente", FUENTE);
        assertTrue(salida, salida.contains("En bandera:"));
        // After the failure, no output file is created.
        assertFalse(new File(carpeta, "a.jpg").exists());
    }

    @Test
    public void componerSinSombra() throws Exception {
        ejecutar(null, "-path", "/usr/bin/", "-salida", "a.jpg", "-fondo", "fondo.jpg", "-iniciales", "ABC",
                "-dimension", "400x300", "-origen", "800", "-color", "#FFFFFF", "-fuente", FUENTE);
        BufferedImage imagen = leerSalida("a.jpg", 400, 300);
        // Default-white text must cover more than 5% of the image, with more than 30% still the
        // background blue.
        assertTrue(parte(imagen, 0xFFFFFF) > 0.05);
        assertTrue(parte(imagen, 0x3050A0) > 0.3);
        // un convert que tarda mas de un segundo: cada paso espera al anterior
        File lento = temporal.newFolder("lento");
        File convert = new File(lento, "convert");
        // Wrapper script that sleeps 2 seconds and then runs the real convert with the same
        // arguments. The output must still appear, so later steps cannot start before convert
        // finishes.
        Files.write(convert.toPath(), "#!/bin/sh\nsleep 2\nexec /usr/bin/convert \"$@\"\n".getBytes());
        convert.setExecutable(true);
        Files.createSymbolicLink(new File(lento, "composite").toPath(), new File("/usr/bin/composite").toPath());
        // The -path value ends in "/", the same form conseguirPath returns. This run omits
        // -iniciales and -color, so defaults apply.
        ejecutar(null, "-path", lento + "/", "-salida", "d.jpg", "-fondo", "fondo.jpg",
                "-dimension", "400x300", "-origen", "800", "-fuente", FUENTE);
        leerSalida("d.jpg", 400, 300);
    }

    @Test
    public void componerConSombra() throws Exception {
        ejecutar(null, "-path", "/usr/bin/", "-salida", "b.jpg", "-fondo", "fondo.jpg", "-iniciales", "ABC",
                "-dimension", "400x300", "-origen", "800", "-xsombra", "6", "-ysombra", "6", "-margen", "10",
                "-colorSombra", "#000000", "-fuente", FUENTE);
        BufferedImage imagen = leerSalida("b.jpg", 400, 300);
        // el texto conserva el blanco por defecto y la sombra es negra
        assertTrue(parte(imagen, 0xFFFFFF) > 0.05);
        // With a 6-pixel shadow offset, black must cover more than 1% of the image.
        assertTrue(parte(imagen, 0x000000) > 0.01);
        // salida en otra carpeta: los temporales van con ella
        new File(carpeta, "sub").mkdir();
        // Output goes to a subdirectory, and leerSalida checks that no .png is left there.
        ejecutar(null, "-path", "/usr/bin/", "-salida", "sub/e.jpg", "-fondo", "fondo.jpg",
                "-dimension", "400x300", "-origen", "800", "-xsombra", "6", "-ysombra", "6", "-fuente", FUENTE);
        leerSalida("sub/e.jpg", 400, 300);
    }

    @Test
    public void imageMagickDesdePathIm() throws Exception {
        File imageMagick = temporal.newFolder("ImageMagick");
        for (String programa : new String[]{"convert", "composite"}) {
            Files.createSymbolicLink(new File(imageMagick, programa).toPath(), new File("/usr/bin/" + programa).toPath());
        }
        // No -path is given, so the folder comes from PATH_IM. Among its colon-separated entries,
        // only the temporary folder's path contains "ImageMagick".
        String salida = ejecutar("/usr/local/bin:" + imageMagick + ":/usr/bin", "-salida", "c.jpg",
                "-fondo", "fondo.jpg", "-dimension", "400x300", "-origen", "800", "-fuente", FUENTE);
        // The chosen folder is echoed with a trailing slash added.
        assertTrue(salida, salida.contains("Linux path=" + imageMagick + "/\n"));
        leerSalida("c.jpg", 400, 300);
    }

    @Test
    public void conseguir() {
        // Arguments packed as flag*value* pairs.
        String datos = "-salida*a.jpg*-colorSombra*#FF0000*-color*#00FF00*-trans*50*";
        assertEquals("a.jpg", NordaNor.conseguir("-salida", datos));
        assertEquals("#00FF00", NordaNor.conseguir("-color", datos));
        assertEquals("#FF0000", NordaNor.conseguir("-colorSombra", datos));
        datos = "-color*#00FF00*-colorSombra*#FF0000*";
        // -color must match the whole flag, so the value of -colorSombra is never returned for it,
        // in either order.
        assertEquals("#00FF00", NordaNor.conseguir("-color", datos));
        assertEquals("#FF0000", NordaNor.conseguir("-colorSombra", datos));
        // With only -colorSombra present, -color falls back to its default "#FFFFFF" rather than
        // taking "#FF0000".
        assertEquals("#FFFFFF", NordaNor.conseguir("-color", "-colorSombra*#FF0000*"));
        // valores por defecto
        String[] defecto = {"-dimension", "500x500", "-iniciales", "XXX", "-fondo", "fondo.jpg", "-origen", "1000",
            "-fuente", "Coprgtb.ttf", "-color", "#FFFFFF", "-colorSombra", "#000000", "-trans", "100",
            "-xsombra", "0", "-ysombra", "0", "-margen", "0", "-bcolor", "#FF00FF", "-dpi", "", "-path", ""};
        // Steps by 2 through flag/default pairs, using the flag as the failure message. None of
        // these flags appear in "-salida*a.jpg*", so each must return its default.
        for (int i = 0; i < defecto.length; i += 2) {
            assertEquals(defecto[i], defecto[i + 1], NordaNor.conseguir(defecto[i], "-salida*a.jpg*"));
        }
    }

    @Test
    public void conseguirPath() {
        // The entry containing ImageMagick is picked whether it comes first or last, and "/" is
        // appended.
        assertEquals("/opt/ImageMagick/", NordaNor.conseguirPath("/opt/ImageMagick:/usr/bin", "linux"));
        assertEquals("/opt/ImageMagick/", NordaNor.conseguirPath("/usr/local/bin:/opt/ImageMagick", "linux"));
        // When no entry contains ImageMagick, the result is an empty string.
        assertEquals("", NordaNor.conseguirPath("/usr/local/bin:/usr/bin", "linux"));
    }
}
