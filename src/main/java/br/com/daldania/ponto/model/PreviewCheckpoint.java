package br.com.daldania.ponto.model;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Estimated clock time shown next to the day's real records. It is built only by getPreviews and
 * is never an entered record.
 */
public class PreviewCheckpoint extends Checkpoint {

	public enum Type {
		FIRST_CLOCK_IN, BREAK_TIME_OUTPUT, BREAK_TIME_RETURN, LAST_CLOCK_OUT,
	}

	private Type        type;

	public PreviewCheckpoint(Type type, Date date) {
		this.type = type;
		setDate(date, false);
	}

	/**
	 * Builds at most four estimates, in this order: FIRST_CLOCK_IN, BREAK_TIME_OUTPUT,
	 * BREAK_TIME_RETURN, LAST_CLOCK_OUT. Balances are in minutes, and the last element of
	 * checkpoints is taken as the latest record.
	 */
	public static List<PreviewCheckpoint> getPreviews(int workloadMinutes, int dayBalanceMinutes, List<Checkpoint> checkpoints, List<SpecialCheckpoint> filteredSpecialCheckpoints) {
		List<PreviewCheckpoint> previews = new ArrayList<PreviewCheckpoint>();

		if (workloadMinutes == 0) {
			// Se o periodo não é um expediente, então não apresentar nada.
			return previews;
		}

		Calendar now = DateUtil.now();
		int numberOfExpedients = Settings.getNumberOfExpedients(now);

		boolean needWorkingAddPreview = false;
		Calendar enteringCompanyTimeCalendar = Settings.getEntranceCompanyCalendar(now);
		// Break times exist only on days split into two expedients. Otherwise no break estimates
		// are made and the break length stays 0.
		Calendar intervalOutputTimeCalendar = (numberOfExpedients == 2) ? Settings.getIntervalOutputCalendar(now) : null;
		Calendar intervalReturnTimeCalendar = (numberOfExpedients == 2) ? Settings.getIntervalReturnCalendar(now) : null;
		Calendar leavingCompanyTimeCalendar = Settings.getLeavingCompanyCalendar(now);

		int intervalDurationMinutes = 0;
		if ((intervalOutputTimeCalendar != null) && (intervalReturnTimeCalendar != null)) {
			long intervalDurationMilliSeconds = intervalReturnTimeCalendar.getTimeInMillis() - intervalOutputTimeCalendar.getTimeInMillis();
			// For example, a break from 12:00 to 13:30 gives 90 minutes.
			intervalDurationMinutes = (int) (intervalDurationMilliSeconds / 60000);
		}

		// Verifica se tem algum registro especial que impeça a indicação
		boolean hasSpecialCheckpoint = false;
		// Absences, holidays, days off and vacation suppress the first-entry and break estimates.
		// EXTRA and RESET_TOTAL_BALANCE do not.
		for (SpecialCheckpoint specialCheckpoint : filteredSpecialCheckpoints) {
			if ((specialCheckpoint.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE) || (specialCheckpoint.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE)
					|| (specialCheckpoint.getType() == SpecialCheckpoint.Type.HOLIDAY) || (specialCheckpoint.getType() == SpecialCheckpoint.Type.OFF_WORK) || (specialCheckpoint.getType() == SpecialCheckpoint.Type.VACATION)) {
				hasSpecialCheckpoint = true;
				break;
			}
		}

		// PRIMEIRA ENTRADA
		if ((enteringCompanyTimeCalendar != null) && checkpoints.isEmpty() && !hasSpecialCheckpoint) {
			Calendar previewTime = Calendar.getInstance();
			previewTime.setTime(enteringCompanyTimeCalendar.getTime());

			previews.add(new PreviewCheckpoint(Type.FIRST_CLOCK_IN, previewTime.getTime()));
		}

		// INTERVALO
		if ((intervalOutputTimeCalendar != null) && (intervalReturnTimeCalendar != null) && !hasSpecialCheckpoint) {
			// An odd number of records means the latest one is an entry.
			if ((checkpoints.size() % 2) == 1) {
				long lastCheckpointTime = checkpoints.get(checkpoints.size() - 1).getDateWithTolerance().getTime();
				// Only right after the first entry, or when the latest entry came before the
				// configured break output.
				if ((checkpoints.size() == 1) || (lastCheckpointTime < intervalOutputTimeCalendar.getTimeInMillis())) {
					// Após entrada ou intervalo anterior

					// Se passou mais da metade do intervalo não adicionar.
					if (checkpoints.size() > 1) {
						long intervalDurationSum = 0;
						for (Checkpoint checkpoint : checkpoints) {
							intervalDurationSum += checkpoint.getIntervalDurationInMinutes();
						}
						// Halving uses integer division. With a 45-minute break, up to 22 minutes
						// already taken still shows the estimate.
						needWorkingAddPreview = intervalDurationSum <= (intervalDurationMinutes / 2);
					} else {
						needWorkingAddPreview = true;
					}
					if (needWorkingAddPreview) {
						Calendar previewTime = Calendar.getInstance();
						previewTime.setTime(intervalOutputTimeCalendar.getTime());

						// remove o tempo de trabalho calculado para o primeiro preview do intervalo
						int workingTimeFirstPreviewMinutes = (enteringCompanyTimeCalendar != null) ? (int) ((intervalOutputTimeCalendar.getTimeInMillis() - enteringCompanyTimeCalendar.getTimeInMillis()) / 60000) : 0;
						// 300000 ms is five minutes. If the latest entry is less than five minutes
						// before the break output, or if it plus the day's work minutes still ends
						// before it, the estimate moves to the entry plus the morning span.
						if (lastCheckpointTime + 300000L > intervalOutputTimeCalendar.getTimeInMillis()) {
							previewTime.setTimeInMillis(checkpoints.get(checkpoints.size() - 1).getDateWithTolerance().getTime() + (workingTimeFirstPreviewMinutes * 60000));
						} else if (lastCheckpointTime + (workloadMinutes - intervalDurationMinutes) * 60000 < previewTime.getTimeInMillis()) {
							previewTime.setTimeInMillis(checkpoints.get(checkpoints.size() - 1).getDateWithTolerance().getTime() + (workingTimeFirstPreviewMinutes * 60000));
						}
						// Only the hour of a shifted time survives and the minute is reset to the
						// configured one. With a 12:00 break output, 12:47 becomes 12:00.
						previewTime.set(Calendar.MINUTE, intervalOutputTimeCalendar.get(Calendar.MINUTE));

						previews.add(new PreviewCheckpoint(Type.BREAK_TIME_OUTPUT, previewTime.getTime()));
					}
				}
			} else {
				// Sem registros: prever a saída para o intervalo após a primeira entrada prevista
				if (previews.size() == 1) {
					Calendar previewTime = Calendar.getInstance();
					previewTime.setTime(intervalOutputTimeCalendar.getTime());

					previews.add(new PreviewCheckpoint(Type.BREAK_TIME_OUTPUT, previewTime.getTime()));
				}
			}

			if (!checkpoints.isEmpty() && ((checkpoints.size() % 2) == 0)) {
				long lastCheckpointTime = checkpoints.get(checkpoints.size() - 1).getDateWithTolerance().getTime();
				// With a 480-minute day, a later even count qualifies only while the total balance
				// is below -240.
				if ((checkpoints.size() == 2) || (dayBalanceMinutes < -(workloadMinutes / 2))) {
					// Após intervalo
					// Ou unica entrada depois do intervalo com meio dia de débito

					Calendar previewTime = Calendar.getInstance();
					previewTime.setTimeInMillis(lastCheckpointTime + (intervalDurationMinutes * 60000)); // assim que bater o cartão, somar o tempo do do intervalo e gerar o preview

					previews.add(new PreviewCheckpoint(Type.BREAK_TIME_RETURN, previewTime.getTime()));
				}
			} else {
				// Reached with zero or odd records. It chains the return onto the previous
				// estimate and adds nothing if there is none.
				if (!previews.isEmpty()) {
					Calendar previewTime = Calendar.getInstance();
					previewTime.setTimeInMillis(previews.get(previews.size() - 1).getDate().getTime() + (intervalDurationMinutes * 60000));

					previews.add(new PreviewCheckpoint(Type.BREAK_TIME_RETURN, previewTime.getTime()));
				}
			}
		}

		// ÚLTIMA SAÍDA
		if ((dayBalanceMinutes < 0) && ((checkpoints.size() % 2) == 1) && previews.isEmpty()) {
			// Primeiro momento, após ter feito uma entrada mas com saldo negativo
			Calendar previewTime = Calendar.getInstance();
			// dayBalanceMinutes is negative here, so subtracting adds the missing time. A latest record
			// of 13:00 with -240 gives 17:00.
			previewTime.setTimeInMillis(checkpoints.get(checkpoints.size() - 1).getDateWithTolerance().getTime() - (dayBalanceMinutes * 60000)); // assim que bater o cartão, subtrair o tempo faltante e gerar o preview

			previews.add(new PreviewCheckpoint(Type.LAST_CLOCK_OUT, previewTime.getTime()));
		} else if (!checkpoints.isEmpty() && !previews.isEmpty()) {
			// Vai retornar do intervalo (se existir)
			Calendar previewTime = Calendar.getInstance();
			// For example, latest record 12:00, a 60-minute break and balance -240 give 17:00.
			previewTime.setTimeInMillis(checkpoints.get(checkpoints.size() - 1).getDateWithTolerance().getTime() + ((intervalDurationMinutes - dayBalanceMinutes) * 60000)); // assim que bater o cartão, somar tempo do intervalo e subtrair o tempo faltante e gerar o preview

			previews.add(new PreviewCheckpoint(Type.LAST_CLOCK_OUT, previewTime.getTime()));
		} else if ((leavingCompanyTimeCalendar != null) && checkpoints.isEmpty() && !previews.isEmpty()) {
			// Nenhum registro no dia: usar o horário configurado de saída
			Calendar previewTime = Calendar.getInstance();
			previewTime.setTime(leavingCompanyTimeCalendar.getTime());

			previews.add(new PreviewCheckpoint(Type.LAST_CLOCK_OUT, previewTime.getTime()));
		}

		if (previews.size() >= 2) {
			// Se a última previsão não ficar ao menos 5 minutos após a anterior, descartar as duas últimas
			int realIntervalDurationMinutes = ((intervalReturnTimeCalendar != null) && (leavingCompanyTimeCalendar != null)) ? (int) ((leavingCompanyTimeCalendar.getTimeInMillis() - intervalReturnTimeCalendar.getTimeInMillis()) / 60000) : 0;

			// The span used here runs from break return to leaving time. Above five minutes, the
			// last estimate must be at least five minutes after the previous one, or both are
			// dropped. For example, 18:02 after 17:58 is dropped.
			PreviewCheckpoint lastPreviewPossibleWithoutPassingInterval = previews.get(previews.size() - 1);
			if (lastPreviewPossibleWithoutPassingInterval.getDate().getTime() - (realIntervalDurationMinutes <= 5 ? 0 : 300000) < previews.get(previews.size() - 2).getDate().getTime()) {
				previews.remove(previews.size() - 1);
				previews.remove(previews.size() - 1);
			}

			// COM UMA ÚNICA PREVISÃO (CASO DE CHEGAR AO EXPEDIENTE, REGISTRAR A ENTRADA, SAIR EM EXCURSÃO E RETORNAR COM SALDO NEGATIVO)
			if (!checkpoints.isEmpty() && (previews.size() == 1) && !previews.get(0).isInput()) {
				// A lone non-input estimate is replaced by a final clock-out, computed from the
				// latest record and the missing balance.
				previews.clear();

				Calendar previewTime = Calendar.getInstance();
				previewTime.setTimeInMillis(checkpoints.get(checkpoints.size() - 1).getDateWithTolerance().getTime() - (dayBalanceMinutes * 60000)); // assim que bater o cartão, subtrair o tempo faltante e gerar o preview

				previews.add(new PreviewCheckpoint(Type.LAST_CLOCK_OUT, previewTime.getTime()));
			}
		}

		return previews;
	}

	/**
	 * Estimates carry no tolerance, so the plain date is returned.
	 */
	@Override
	public Date getDateWithTolerance() {
		return getDate();
	}

	@Override
	public String getDescription() {
		switch (type) {
		case FIRST_CLOCK_IN:
			return MainApplication.getAppContext().getString(R.string.entranceCompanyEstimated);
		case BREAK_TIME_OUTPUT:
			return MainApplication.getAppContext().getString(R.string.intervalOutputEstimated);
		case BREAK_TIME_RETURN:
			return MainApplication.getAppContext().getString(R.string.intervalReturnEstimated);
		case LAST_CLOCK_OUT:
			return MainApplication.getAppContext().getString(R.string.leavingCompanyEstimated);
		default:
			return "";
		}
	}

	public Type getType() {
		return type;
	}

	@Override
	public boolean isInput() {
		// Entry and break return count as inputs; the other two types are outputs.
		return (type == Type.FIRST_CLOCK_IN) || (type == Type.BREAK_TIME_RETURN);
	}

}
