/*
 * Collects live-view notifications from the rest of the server, turns them into JSON strings and
 * delivers them from one background loop. Producers call the add methods, which check licences,
 * build a message and append it to the shared toSendMSGs queue. The run method takes messages from
 * the front of that queue, posts each one to the configured live URL and writes it to every
 * registered LiveStreamReader, dropping readers whose write fails. Readers join through addReader.
 * Each event given to addEventToStack is also handed to a separate Android notification runnable,
 * whose thread start_android_thread starts or restarts.
 */
package bririria.controllers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.gson.JsonPrimitive;

import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.SettingsFile;

import bririria.Models.Event;
import bririria.Models.LiveStreamReader;
import bririria.Models.Worker;
import bririria.Models.WorkerGroup;
import bririria.server.ServerDataObjects;

/**
 * Both lists are synchronized wrappers, so the add methods can append from other threads while run
 * removes from one list and iterates the other.
 */
public class LiveViewProcessor implements Runnable {

    /**
     * Open live-stream clients. Iteration in run and additions in addReader both hold this list's
     * own lock, as iterating a Collections.synchronizedList requires. A reader stays here until
     * one of its sends returns false.
     */
    private final List<LiveStreamReader> readers = Collections.synchronizedList(new ArrayList<LiveStreamReader>());
    /**
     * FIFO queue of finished JSON strings. The add methods append at the end and run removes index
     * 0, so messages go out in the order they were queued.
     */
    private final List<String> toSendMSGs = Collections.synchronizedList(new ArrayList<String>());
    public static final String noImageBase64 = "data:image/jpeg;base64,/9j/4AAQSkZJRgABAQEAYABgAAD/4QOYRXhpZgAATU0AKgAAAAgACAEaAAUAAAABAAAAbgEbAAUAAAABAAAAdgEoAAMAAAABAAIAAAExAAIAAAASAAAAflEAAAQAAAABAAAAAFEBAAMAAAABAAEAAFECAAEAAAMAAAAAkFEDAAEAAAABAAAAAAAAAAAAAABgAAAAAQAAAGAAAAABUGFpbnQuTkVUIHYzLjUuMTEA4uLhysnIzMvK397d7u3t4N/e5+blw8LC6ejnxMPD/v7+x8bFxsXExMPC4eDg5OTj7ezsw8PC+fn5qKio6+rpwsLB5eXkxsbF4+Pi3Nzc6uno9vb29fX1rq6u6OfmwsHB4ODf09PSysrJyMjHwsLCzMzL5+bmxcXE0dHQ2tra1dXU3t7dz8/P+/v7urq619fW1tbWzs7N4ODg5eTkxcTE2NjY5OTk6+vq5eXl2NfXuLi41NTU6+rqra2tzc3NpKSkpaWl6urpzc3My8vK5+fmt7e319bVxsXF4+Lh4eHh4+Li0tHQ3d3c1dTUy8rJzczMyMfH6enowsHA1dTTx8bG6Ojn0dHRzs3MsbGxtLS0p6en4uLi4uHhz87OycjH39/f09LS2djX1NTT0M/P3Nvazs3N5ublzMvLz8/O6unp6ejoycjIycnI3dzb0NDP5uXl29rZx8fG1tXV0tHR2trZ0tLR3Nzb0M/O4eHg2NjX2dnY5OPj29vb6Ofntra20dDQ3d3d6Ojo39/e3t3d29ra1NPS1tbV5eTj6enp3Nvb1NPT0dDP29va2djY2tnY2NfWysnJy8rK2tnZ19bW1tXU7u7t4N/f6urq5ubm4+PjyMfG3dzc397e09LR0tLS7Ovq7+7uxMTD////oKCg3t3cAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA/9sAQwACAQECAQECAgICAgICAgMFAwMDAwMGBAQDBQcGBwcHBgcHCAkLCQgICggHBwoNCgoLDAwMDAcJDg8NDA4LDAwM/9sAQwECAgIDAwMGAwMGDAgHCAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwMDAwM/8AAEQgAZACFAwEiAAIRAQMRAf/EAB8AAAEFAQEBAQEBAAAAAAAAAAABAgMEBQYHCAkKC//EALUQAAIBAwMCBAMFBQQEAAABfQECAwAEEQUSITFBBhNRYQcicRQygZGhCCNCscEVUtHwJDNicoIJChYXGBkaJSYnKCkqNDU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6g4SFhoeIiYqSk5SVlpeYmZqio6Slpqeoqaqys7S1tre4ubrCw8TFxsfIycrS09TV1tfY2drh4uPk5ebn6Onq8fLz9PX29/j5+v/EAB8BAAMBAQEBAQEBAQEAAAAAAAABAgMEBQYHCAkKC//EALURAAIBAgQEAwQHBQQEAAECdwABAgMRBAUhMQYSQVEHYXETIjKBCBRCkaGxwQkjM1LwFWJy0QoWJDThJfEXGBkaJicoKSo1Njc4OTpDREVGR0hJSlNUVVZXWFlaY2RlZmdoaWpzdHV2d3h5eoKDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uLj5OXm5+jp6vLz9PX29/j5+v/aAAwDAQACEQMRAD8A+6v2HfgZoPx2+IuqWPiCO5mtLHTzcJHDMYtz+Yi8kc4AJ4rS/at/Z18O/Cv48+FvD+ireW+m65HAZlebzGQvO0bFSeegHXPNM/ZytviJ+zl4tvNVsfCceo/brU2skU9yigDcrAgh+uV/WrPxuvviT8a/iXo/ia48JQafcaIkSW8MdwjoSkhkBYl8nLHtjii4Hffta/sZ+CPhP8CtT1/RLfULfUNPkgCM920iuHlSMgg+zZ4xyBUn7KP7F3gf4rfAXR/EGtW+oT6lqbXBdo7to1QJPJEoUDjogPOeSfpWT8c/jH8Tvjh8N7rw3ceBbPT7e9eJpportXbCOHAAL4GWUevFP+CPxn+KHwT+Gdj4Zt/AtlfwaeZTDNLdqjYeRpCGAfBwznpjjH1ouBxX7Iv7Ovh34tfGbxRouuLeXFhocUvkrHN5bOwmEYLEc9M8DHNJ+1J+zp4d+GH7Q3hbw3oy3lvpmvR2xmV5vMeMyXDRMVYj+6Aec8/lWn8AdO+KvwW8d6t4js/BcepPrcbpPFNcRxrlpBJlSHyOfrwaf8aNF+LHxl+KekeKp/BcNhc6IkK20MdzG6Hy5TKCxMmTlmPTHH50Adb+11+xr4J+EvwOv9e0O31C31CxmgVTJdNIrh5FQghv97PGORVj9lf9ivwP8U/gNouvazb6hPqWqee0jx3bRqm2aSNQqjjogPOeSfpWZ+0H8Tvir8Yvh3N4bvvAVrpcF5JHJJLHdrIzBGDALl8D5gPXik+Cvxq+KHwX+Gdj4Zt/AtjfQ6d5nkzy3aq2HdpPmAfBwzHpjjH1oA4n9jz9nXw78YPix4n0nXlvLiy0WJ/JSOYxF2EuwFiOeg6DHWk/ac/Z08O/DT9pLwr4X0cXlvpevJaGZXm8x4zJcvE21iP7qg855/KrHwEvfiT8BvHGra5beE4dRk1qNkniluERQS+/KkPxznjng0nxjvfiV8YPi1o/i6bwnb2N1oawLbQR3CPGfKlaUbiXycsx6Y4/Oi4HdftffsceCfhH8EbzXtDt7+31CzuIFBkumkV1dwhBDfXPGORV39l39ijwN8UPgPouu6xb6jNqWqLM0kkd20aptldAFUccBQec85+lYPx5+LnxO+Ovw7m8O3Hgez063uJY5ZZYrtXc7DuAGXwOQPWrPwZ+NvxQ+DfwzsfDVv4Fsb6LTRIIZ5btVbDuz/MA/OCx6Y4x9aLgcP8Asafs6+HfjL8S/E2m68t5cWeixHyUjmMRdvNK5YjnoOgx1pv7SX7Ofh74c/tP+FfCek/bINJ19bIzK83mSRebcvC21iP7qAjOeSe3FWf2fr74kfAHxhq2r2vhKHUm1iMpPFNcIgB37wVIfjnPHPWk+Lt78Svi18YtH8ZTeE7exvNDW3W1gjnR4/3MrSruJfJyzHOMcYHvRcDtv2w/2O/Bfwh+Ctxr2g29/bX9rcwpmS6aVZFdtpBDfXPGOlaf7Mn7EngX4m/AjRNc1i31KbUtUjleSSO7aMJiR0G1RxwFHXPP5Vz3x8+LPxO+PHw+k8O3Hgez023mmjmkliu1kdthyAMvgc49elWvg78cfil8H/hnYeG7fwLY30emq6QTy3aq2GdnG4B+cFj0xkfnRcD5T1W0Gn6pc26kssMrRgnqQCRRXZ3f7PXji9u5ZpNCl8yZy7Ymi6k5P8VFFwPrmiiiszQKt6NeQ2N0ZZo/O2qdi/7XGP61UooA0rvxZeXMmVk8leyoK0vC/iSa8u/s9w28sCVbGDx2rm61vBtuZtZVu0Slj/L+tMDoPEdmt5o824cxqXU+hHNcTXbeJbsWmjTHvIuwe+eP8a4mnIArmbz4nWtpfSQiCaRY2KlwRzjrgVD4fsrrxt8QLuxk1C6tYYTIf3TY4VsAAdO/Wujk/Z7099x/tC93NzkhTz+VLQn0Jredbq3jkTlJFDKfUHkU+vKrrU73TrmS3W8udtuxjGJGAwDjpmmf2/ff8/t3/wB/m/xp8ocx6xRXm/h6z1/xTOY7GS+n2/eYSkKn1JOBW9dfDDxdbweYs0kx67Euzu/Uiiw7nVUV5Xeanqmn3Lwz3F9DNGcMjyMrKfpXbfDvUptS0BmnkaVo5SgZjk4wD1/GlYLm9RRRSGFFFWbDSZtSOIVVvq4B/LrQBZ1nw9/ZNpDL5yyeZwQB04zx61m1Y1Oym06cQzMGZVBwGyFz2qGONpnCqrMzdABkmgBoGTXZeGtJ/snT8ycSyfM/t6Cqvhvwt9jZbi4A8wcqn933PvVXxXr0zO1siSQx/wARYYL/AE9qrbUCr4p1r+1LvZGf3MPA/wBo9zWXRUtpZS30m2JCx6n0A9zUgeWXus3Wg+Lr24s5nt5lnkAZfQseKtN8VPEDDH9qTc+ir/hU2qeCrjVvEGora3FjcTJNIxhSX58bj7Y/Wudis5JbryQu2TJXDELgj1J4FWZjHdpHLMSzMcknvVjR9Mk1nVba0j/1lzIsYPpk4zWhe+BL7TdHa+m+zpCoBGJQxbJwMYyK0vh54ZvLbU7PWHRI7O1kEjNI20sg6kD2HP4UwPStd1mw+EXhGFIYd2393DGDgyv3Zj+pNcdpf7Ql4L9ftlnbNasfm8ncrqPxJB/Sug+OHhe58Q6DbXFojTNZMzNGgyzKwGSB3xgfnXkmmaPdazfLbWsEk0znAVV6fX0+pqUU7nrXxg8NW3ifwh/a1uFaa2jEqSAf6yI8kH8Dkf8A165z4W/8i7J/18N/6Ctdh4pVfB/wkltZnVmjsxag/wB92G3j8yfoK4/4W/8AIuyf9fDf+grR0H1OkoooqRhWv4MtfP1bzP4YVJ/E8f41kVB4X+MPh6PxBqHhyO//AOKgVSfs5idc4UEAMRtJw2cA9AfSmgL+r3f27U5pezOcfToKXTtVm0tnaHarOMZK5IrC8a+M9N+H11Yw6pceRLqUohgVY2fLnHynAOOo61J4m8Vaf4O0pr7VLuGztUOC7nqfQDqT7DmkB01r4yvIZMyMsy9wVA/lW8Rb+KNKz2bpn70bV5H4O+M/hvx3qH2PTdSWS6xkQyRtE7jr8oYDP4V6V4DlbNyn8Pyt9DzVLzAw47GSS++zgfvN+z8c4rW1xDYRR6daKzZG6UqMs5965jxR8ZPDfw68e+Tq1/5NxIzOkMcLzSMCSAdqKT1B/Kmab8bdG+IWsXMGj6uZXj5a2ZXglUDg5RgG4PfHejoBjxx2/gDWtS1C+kVryaSQQWqNlgC2ct6Z4/D8q4W5na9u5JG5kmcscdyTmu90nXfDnjjxVqmnx+RNqWlA/ahJCykEHbgEjDHPpmpdAvvC8/xQtfDZih/tZl+0CLyGxtCl/vY29B60XJ5Rvi2CLQvC2m2twN0Nqod48/66THC/QksT7D3Fco/jzUpNNurVpVaO6PzZHKDptXsBjjFdt8avHPhfwpfxrrU1rCq5SGPYZJHP8RCqCevGenFZHgrWfCXxBt5JNINndeScSJ5ZWSP0yrAEfXGKdw5S14B+NraJZR2eqRyXEMQ2xzJy6jsCD1x69frXUXPxx8P20LSRtcTSH+BISGP4nA/WvL9X+MPw/wBC1O4s7pljuLWVoZF+wynDqSCMhcHkdq3vBmr+F/H2mz3mmRQy29s+yR3gaLacA/xAdj1paBqZPj/4i3Xjq7XcvkWkJzHCDnn1J7n+Vb3wtGPDsn/Xdv8A0Fa53/hbvw7/ALU+y/bLHdv2eZ5D+Tn/AH9u38c4r0Gyhht7VFt1jWHGUCfdwfShgiWiiipKCvmvxvompXfxz8Wapo0kkeqeHfJ1GHZ95wqxhh+RzjvgjvX0pXkvw5Gf2oPGn/Xqn8oqaEzE+Lfjm3+I2i/D/Vrf/l51MeameYpAyBlP0P5jB71p/EYL4z/ab8N6Ldr5un2NubkwuMq8m135Hf7iDn0NcP8AFHwFP8OPi3pdrb7l0PUtSivbRMfJE5dQ6j6cf8B2+ld58a7O48BfFrQfGy281xptun2W+8pdzRA7huP1Vz7ZUDPIpiHftZ2C6X4a0nXrULBqel38axTKMMFIZsZ9mUH8/WvefAt4sfg/+1GXaLqNZVB9McD8zivnb4oeK7f9o6+0Xwn4Uaa+a4uluLu5ELLHbRgEZbcBwAxJ+gAyTivoLxBPFYWlvpdr8tvZIqYHsMAfhRshngPj/V4dJ/a88P3l3cw2sMVgXeaWQRqnyXHJY8DmpPEPi6Px9+1R4dv/AA7JBeTabABf3lsoaNkG4Hcw+VvlbbnvuAzxxB8QtJtdc/a08P2t7bw3drLp53xTIHR8LORkHg8gH8K9f0fw9YeHYDFp9jaWMbdVghWMH8hQB4f4U+Itn4J/aC8bXWoreSfapnUfZ7cyHPmZ5C9Kt+DfHcPiT9riz1TT1uI4/sToPPhMbZELA/Kau/Bf/k4jx1/vN/6Mouv+Tybb/rwP/olqAH/C9l8dftGeMdWvh9om0mQ2ttvGfKw7JlfQ/Ief9o+tJ8R1XwV+0p4V1CzUQtrQ+y3aoMCbLbMt6n5l/wC+BVaLU0+Avxz1q71ZJotC8TZmju1jLIkm7cQcZPBLjjnkHpSw6gvx3+POlahpcc0mg+GlDPdPGVWWXJYBc4PJ28HnCk+lAif9r/8A5Bvhv/r/AD/IVs/tXeIJtC+Ek0cLNG2oXMdqxXrtIZiPxCY/Gsb9r/8A5Bvhv/r/AD/IV1f7Q/gW48f/AAyurWzjM15ayLdQxgcyFcgge5Vmx6nigCwPh3pv/CmP7D+zw/Zv7Px9wf6zZnzP97d82fWsX9lDxBNrvwkijmZnOnXMlqhb+6Argfhvx+FYo/aY0kfCz7P/AKV/wkn2X7H9i8ht/n7dm7OMbc84zntjNdZ+zv4FuPAHwytrW8jMN5dSNdTRkcxlsAKfcKq59DxR0GdxRRRUjI/tcX/PSP8A76FQxpZw3LzKtqs0gw8gChm+p6mvE/8Agnp8MtB+JvxQ1iDX9LtdVt7TTDLFFcLuRXMqLux0JwSOfWtX9sz4QeG/Bv7R/g7S9J0m203T9WitvtVvbgokm65ZCcA8ErgcY6VXKTzHq9zHZ3pQzLazGM7kLhW2n1GelTG4hlG3fG27jGQc1T/bV/Z58E+Cf2ddY1TR/DemabqFjLbGGe3j2Ou6ZEIJHUFWPB+tSfsZfs7eCPGv7N+g6pq3hvTNR1DUGuTPcTx73bbcSxrg9sKqjjHr1o5Q5jcsE0/wLprLbLZw3t0MsIgqiMe+O9ZbXsbNkzRknkncOa8i/Yk+EHhvxv8AHnxhp+saTa6lY6TFKLWG4BdI8XAQHHcheOaT9sH4P+G/CH7T/g3R9K0m20/TdYitPtVvBlEk3XTxscA8ZUAcY6etHKHMesPFZSXi3DLatcIMLKQu9R7Hr3P51N9ri/56R/8AfQqh+23+z34K8Efs86nqmj+G9N03ULOe38qe3j2OA0qoQcdQQx6/Wrf7HP7Ofgfxn+zhoGp6t4a0zUNQ1AXDT3E8e6RsTyIMHPGFUDjHr1o5Q5hsMVlbXEk0a2scsv33UKGf6nvQYrI3n2jba/aMY83C78fXrXlP7DPwh8N+OvjR4vsta0m11Sz0uFxbQ3ALpH+/25x3OBjJpv7W/wAH/DfhL9q3wboul6TbafpesR2Ru7aDKRyb7t42wM8ZVQOMevWjlDmPWrk2t5CY5vs80bdVfDKfwNFs1rZwrHD9nijXoqYVR+Aqj+3B+z54L8D/ALPt/qmj+HNN0zULS5txHPbx7GAaQKQcdQQT1rQ/ZB/Zx8D+Mv2cfD+pat4Z0zUL/UEnae4nj3SORPIg5zkYVQOMdKOUOYju4rLUAv2hbWbYcr5gVtp9s1N9ri/56R/99CvI/wBg/wCEPhvx98WPF1rrek2uqW2lwkW0VyC6R5mK5x3OBjJpv7Vnwe8N+Ff2vfBmhabpNvY6TrKWBu7WDKRyeZdyRPjB+XKKBxj160cocx6v9nsftn2jy7T7R/z12rv/AD61P9ri/wCekf8A30Kyf25f2fvBfgb4A3WqaN4d03S9QtbuBUmto/LbDPtIOOoIPetb9kn9m7wL4w/Zz8P6hqnhnTdQvtQilee4mQtI5811HzZyMAADGMY9aOUOYPtcX/PSP/voUV8MazbLZaxdwxjEcMzooJ6AMQKKOUOY6X4OfG7xB8CfEVxqfh+aCG4uoDbSiaESo6Fg3Q98qORU3xQ+P3iX4u+NbHxBrF1CdR0xES1aGFY1hCOXGB3O4k85ooqiToPin+2R44+MPgybQdYu7FtPuHR5VhtVjaTYwZQT6bgDxjpTvhh+2Z45+EXgm38P6Pd2K6daFzAs1osjRb2LsAf95mPOetFFAHO/Cr4/+Jfg54uvtb0W6hW+1NGS5M8KyLKGYOTjsdwzxij4l/H3xN8WPHVj4j1a6hOqaYsaWrwwrGsIRy64Hf5iTzn8qKKAN74q/ti+N/jH4Ok0HWruxbT5nSSVYLVY2kKHK5PpkA8Y6VJ8M/2zvHXwm8E2/h/SLyxXT7Mv5AmtFkeLexY4P+8xPOevpRRQBzvwm+P/AIl+C/ii+1jRLqFbzUkMdz58IkWUFt2cdjnnij4j/H3xN8U/H9j4m1W7hOraYsS2rwwqiwiNy64XocMSec9fSiigDe+K/wC2H42+M3hBtD1q6sW0+SRJZFgtVjaQqcjJ9M4PGOlS/Db9tHx38KfBFt4f0m8sV0+z3iDzbRZHiDMWOD3+ZieeetFFAHO/Cb4/+Jfgv4ovtY0S6hW81JDHc+fCJFlBbdnHY554o+I/x98TfFPx/Y+JtVu4Tq2mLEtq8MKosIjcuuF6HDEnnPX0oooA8pnna5meSRi0kjFmJ7k9aKKKAP/9k=";
    /**
     * One runnable shared by all instances. Every thread made in start_android_thread runs this
     * same object, so whatever state it holds is kept across thread restarts.
     */
    private static final AndroidNotificationSystem android = new AndroidNotificationSystem();
    /**
     * Static and public, so every instance shares one notification thread. It stays null until the
     * first start.
     */
    public static Thread androidThread = null;

    @Override
    public void run() {
        Log.logToConsole("Live view thread running...");
        // The live URL is read once, before the loop, so the loop keeps this URL for as long as it
        // runs.
        String liveUrl = SettingsFile.getLiveURL();
        URL urlObject = null;
        // An empty setting or a malformed URL leaves urlObject null. The loop then skips the HTTP
        // post but still feeds the stream readers.
        if (!liveUrl.isEmpty()) {
            try {
                urlObject = new URL(liveUrl);
            } catch (MalformedURLException ex) {
                Log.logToFile_error("Can't create liveUrl: " + ex.getMessage());
            }
        }
        // The notification thread is started only when the setting is on. Events still go to the
        // shared runnable's queue through addEventToStack either way.
        if (SettingsFile.isAndroidNotificationSystemEnabled()) {
            start_android_thread();
        }
        while (true) {
            // The loop polls rather than blocks. With an empty queue it sleeps 100 ms, so a new
            // message waits at most about that long, plus the time of any post in progress.
            if (!toSendMSGs.isEmpty()) {
                // Of the methods here, only run removes from this list, so the queue cannot become
                // empty between the isEmpty check and this removal.
                String eventInfo = toSendMSGs.remove(0);
                if (urlObject != null) {
                    // The post runs synchronously before the readers get the message, so a slow
                    // endpoint delays stream delivery. sendPost logs its own IOExceptions instead
                    // of throwing them.
                    sendPost(urlObject, eventInfo);
                }
                try {
                    // Holding the list lock keeps addReader from adding while the iterator walks
                    // the list.
                    synchronized (readers) {
                        Iterator<LiveStreamReader> it = readers.iterator();
                        while (it.hasNext()) {
                            LiveStreamReader rd = it.next();
                            // A false result marks a dead client. Its socket is closed and it is
                            // removed through the iterator, which is the only kind of removal that
                            // leaves the ongoing walk valid.
                            if (rd.sendMessage(eventInfo) == false) {
                                rd.closeSocket();
                                it.remove();
                            }
                        }
                    }
                } catch (ConcurrentModificationException e) {
                }
            } else {
                // The idle wait keeps the empty-queue loop from spinning. An interrupt is printed
                // and then ignored, and the while (true) loop carries on.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the notification thread unless one already exists in a usable state. A null or
     * TERMINATED thread is replaced by a fresh Thread around the same runnable, because a Java
     * Thread can be started only once. A NEW thread is started as it is. Any other state, such as
     * RUNNABLE or WAITING, leaves the thread alone.
     */
    public void start_android_thread() {
        if (androidThread == null) {
            androidThread = new Thread(android);
            androidThread.setName("AndroidNotification");
            androidThread.start();
        } else {
            if (androidThread.getState() == Thread.State.TERMINATED) {
                androidThread = new Thread(android);
                androidThread.setName("AndroidNotification");
                androidThread.start();
            } else if (androidThread.getState() == Thread.State.NEW) {
                androidThread.start();
            }
        }
    }

    /**
     * Queues one access event. The random-control message, if any, is built first, so it lands in
     * toSendMSGs ahead of the event's own JSON and run sends it first.
     */
    public void addEventToStack(Event ev) {
        _addRandomWorkerControll(ev);
        ServerDataObjects.getInstance();
        String eventInfo = ev.toJsonString();
        // The Android queue gets every event, with or without the live-view licence. Only the
        // stream and HTTP path below depend on that licence.
        android.addMessageToCue(eventInfo);
        if (ServerDataObjects.license.hasLicence_for_liveview()) {

            toSendMSGs.add(eventInfo);
            Log.logToConsole("Event added to cue;");
        }
    }

    /**
     * Adds an extra message only when the random-control licence is present and the event's
     * terminal group id equals the worker group's getPontajZona value. The worker and the group
     * are read without null checks, so the event's worker id must resolve to a known worker in a
     * known group.
     */
    private void _addRandomWorkerControll(Event ev) {
        int state = 0;
        ServerDataObjects sdo = ServerDataObjects.getInstance();
        if (ServerDataObjects.license.hasLicence_for_randomcontroll()) {
            Worker w = sdo.Workers.getWorkerObject(ev.getWorkerId());
            WorkerGroup wg = sdo.WorkerGroups.getWorkerGroupObject(w.getWorkerGroupId());
            int pontaj_id = wg.getPontajZona();
            if (ev.getTerminalGroupId() == pontaj_id) {
                // The event type is 7 plus the state from get_state, which is given the event
                // direction and getMarjaControll. For example, a state of 2 yields an eventType of
                // "9".
                state = wg.get_state(ev.getDirection(), w.getMarjaControll());
                // The JSON is built by string concatenation. Numeric ids are written as quoted
                // strings, and every text field goes through json(), so quotes and backslashes are
                // escaped. eventTime is the timestamp divided by 1000 with integer division, so
                // 1234567 becomes "1234".
                String msg = "{"//Event Block 
                        + "\"eventType\": \"" + (7 + state) + "\","
                        + "\"eventId\": \"" + ev.getInsertedId() + "\","
                        + "\"eventTime\": \"" + ev.getTimeStamp() / 1000 + "\","
                        + "\"userId\": \"" + ev.getWorkerId() + "\","
                        + "\"workerName\": " + json(w.getWorkerName()) + ","
                        + "\"nr_matricola\": " + json(w.getNrMatricola()) + ","
                        + "\"functia\": " + json(w.getFunctia()) + ","
                        + "\"workerImage\": " + json(w.getWorkerImage()) + ","
                        + "\"workerGroupId\": \"" + w.getWorkerGroupId() + "\","
                        + "\"workerGroupName\": " + json(wg.getWorkerGroupName()) + ","
                        + "\"terminalId\": \"" + ev.getTerminalId() + "\","
                        + "\"terminalName\": " + json(sdo.Terminals.getTerminalObject(ev.getTerminalId()).getTerminalName()) + ","
                        + "\"terminalGroupId\": \"" + ev.getTerminalGroupId() + "\","
                        + "\"terminalGroupName\": " + json(sdo.TerminalGroups.getTerminalGroupObject(ev.getTerminalGroupId()).getTerminalGroupName()) + ","
                        + "\"direction\": \"" + ev.getDirection() + "\""
                        + "}";
                toSendMSGs.add(msg);
            }
        }
    }

    /**
     * Wraps an image as a type 6 message under the given id. The image goes inside a data: URI
     * without passing through json(), so it must be plain base64, whose characters need no JSON
     * escaping.
     */
    public void addImageToLiveview(String id, String image) {

        ServerDataObjects.getInstance();
        if (ServerDataObjects.license.hasLicence_for_liveview()) {

            String msg = "{"
                    + "\"eventType\": \"6\","
                    + "\"eventID\": \"" + id + "\","
                    + "\"eventImage\": \"data:image/jpeg;base64," + image + "\""
                    + "}";
            toSendMSGs.add(msg);
        }

    }

    /**
     * Registers a stream client under the same lock that run holds while iterating. The client
     * then receives every message run takes from the queue after this point, including messages
     * queued earlier but not yet sent. The loop ends after the first successful add.
     */
    public void addReader(LiveStreamReader rd) {
        boolean trying = true;
        while (trying) {
            try {
                synchronized (readers) {
                    readers.add(rd);
                    trying = false;
                }
            } catch (ConcurrentModificationException e) {

            }
        }
    }

    /**
     * Builds a type 3 message for a refused access, carrying the caller's error number and an
     * escaped text. wId and tId must name a known worker and terminal, and the event's terminal
     * group must exist, because their fields are read directly. eventId carries the event's image
     * id string rather than its inserted id.
     */
    public void addAccessControll_blocked_message(Event blockedEvent, String message, int errorNumber) {
        int wId = blockedEvent.getWorkerId();
        int tId = blockedEvent.getTerminalId();
        ServerDataObjects sdo = ServerDataObjects.getInstance();
        if (ServerDataObjects.license.hasLicence_for_liveview()) {
            Worker w = sdo.Workers.getWorkerObject(wId);
            String msg = "{"//Event Block 
                    + "\"eventType\": \"3\","
                    + "\"errorNumber\": \"" + errorNumber + "\","
                    + "\"message\": " + json(message) + ","
                    + "\"eventTime\": \"" + blockedEvent.getTimeStamp() / 1000 + "\","
                    + "\"userId\": \"" + wId + "\","
                    + "\"workerName\": " + json(w.getWorkerName()) + ","
                    + "\"nr_matricola\": " + json(w.getNrMatricola()) + ","
                    + "\"workerImage\": " + json(w.getWorkerImage()) + ","
                    + "\"workerGroupId\": \"" + w.getWorkerGroupId() + "\","
                    + "\"terminalId\": \"" + tId + "\","
                    + "\"terminalName\": " + json(sdo.Terminals.getTerminalObject(tId).getTerminalName()) + ","
                    + "\"terminalGroupId\": \"" + blockedEvent.getTerminalGroupId() + "\","
                    + "\"terminalGroupName\": " + json(sdo.TerminalGroups.getTerminalGroupObject(blockedEvent.getTerminalGroupId()).getTerminalGroupName()) + ","
                    + "\"cardId\": \"" + blockedEvent.getCardId() + "\","
                    + "\"direction\": \"" + blockedEvent.getDirection() + "\","
                    + "\"eventId\": \"" + blockedEvent.get_imageIdString() + "\""
                    + "}";

            toSendMSGs.add(msg);
        }
    }

    /**
     * Builds a type 2 message tied to terminal tId, with the terminal's group looked up through
     * that terminal. eventTime comes from the text after the last underscore of uniqeId, divided
     * by 1000. For example, "4_1700000000123" splits into ["4", "1700000000123"] and gives
     * "1700000000". A uniqeId without an underscore is parsed whole, and a non-numeric tail throws
     * NumberFormatException out of this method.
     */
    public void addUnauthorized_message(String message, int tId, String uniqeId) {
        ServerDataObjects sdo = ServerDataObjects.getInstance();
        String[] ts = uniqeId.split("_");
        if (ServerDataObjects.license.hasLicence_for_liveview()) {
            String msg = "{"//Error block
                    + "\"eventType\": \"2\","
                    + "\"message\": " + json(message) + ","
                    + "\"eventTime\": \"" + (ts.length > 0 ? Long.parseLong(ts[ts.length - 1]) / 1000 : System.currentTimeMillis() / 1000) + "\","
                    + "\"eventId\": \"" + uniqeId + "\","
                    + "\"terminalId\": \"" + tId + "\","
                    + "\"terminalName\": " + json(sdo.Terminals.getTerminalObject(tId).getTerminalName()) + ","
                    + "\"terminalGroupId\": \"" + sdo.Terminals.getTerminalObject(tId).getTerminalGroupId() + "\","
                    + "\"terminalGroupName\": " + json(sdo.TerminalGroups.getTerminalGroupObject(sdo.Terminals.getTerminalObject(tId).getTerminalGroupId()).getTerminalGroupName())
                    + "}";
            toSendMSGs.add(msg);
        }
    }

    /**
     * Builds a type 5 message that holds only the escaped text.
     */
    public void addNormal_message(String message) {
        ServerDataObjects.getInstance();
        if (ServerDataObjects.license.hasLicence_for_liveview()) {

            String msg = "{"//text block
                    + "\"eventType\": \"5\","
                    + "\"message\": " + json(message)
                    + "}";
            toSendMSGs.add(msg);
        }

    }

    /** The value as a quoted JSON string, escaped; null gives "null" as before. */
    private static String json(Object value) {
        // JsonPrimitive.toString writes the string as a quoted, escaped JSON literal, so the text
        // He said "hi" becomes "He said \"hi\"". Objects that are not strings go through
        // String.valueOf first.
        return new JsonPrimitive(String.valueOf(value)).toString();
    }

    /**
     * Sends one message as the body of an HTTP POST form. The response body is never read.
     */
    private void sendPost(URL url, String data) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", "BririRiaPRO");
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            // The body is a form: the JSON after "JSONdata=" is URL-encoded, non-ASCII as UTF-8.
            String urlParameters = "JSONdata=" + URLEncoder.encode(data, "UTF-8");
            // setDoOutput must be called before getOutputStream, which opens the connection for
            // writing.
            con.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
            // The encoded body is plain ASCII, so writeBytes sends each char unchanged.
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();
            // Reading the status code completes the exchange. The value is discarded, so an error
            // status such as 500 goes unreported, and only IOExceptions reach the log.
            con.getResponseCode();
        } catch (IOException ex) {
            // Logs at SEVERE with the exception but no message of its own. The message is not
            // retried, and run moves on to the readers.
            Logger.getLogger(LiveViewProcessor.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            // Also on a failed write or read, which leaves the stream open.
            if (con != null) {
                con.disconnect();
            }
        }
    }

}
