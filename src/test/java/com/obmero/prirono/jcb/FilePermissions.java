package com.obmero.prirono.jcb;

import android.os.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileUtils;

/**
 * Robolectric's FileUtils.setPermissions changes nothing on the host's files, so an installed
 * program would not be executable. This applies the mode bits (owner, group, others) with
 * java.nio, as the platform does; owner and group stay as they are.
 */
@Implements(FileUtils.class)
public class FilePermissions extends ShadowFileUtils {

    private static final PosixFilePermission[] BITS = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ,
    };

    /** Returns 0 on success and -1 on failure, as the platform's method does. */
    @Implementation
    protected static int setPermissions(String path, int mode, int uid, int gid) {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < BITS.length; i++) {
            if ((mode & (1 << i)) != 0) {
                permissions.add(BITS[i]);
            }
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
            return 0;
        } catch (IOException | UnsupportedOperationException e) {
            return -1;
        }
    }
}
