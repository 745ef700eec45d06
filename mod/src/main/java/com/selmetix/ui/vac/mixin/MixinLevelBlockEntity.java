/*
 * Hooks the return of the client world's block-entity lookup so that each found block entity,
 * together with its position, reaches StorageEspDetector; the returned value is left unchanged.
 */
package com.selmetix.ui.vac.mixin;

import com.selmetix.ui.vac.StorageEspDetector;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passive probe: every {@code getBlockEntity} call that returns a block entity is handed on to
 * {@link StorageEspDetector}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1937.class)
public abstract class MixinLevelBlockEntity {
    @Inject(method = "method_8321", at = @At("RETURN"))
    private void selmetix$onGetBlockEntity(class_2338 pos, CallbackInfoReturnable<class_2586> cir) {
        class_2586 result = cir.getReturnValue();
        // Lookups at positions without a block entity return null and are skipped, so the detector
        // only sees non-null arguments.
        if (result == null || pos == null) {
            return;
        }
        StorageEspDetector.onBlockEntityAccess(pos, result);
    }
}
